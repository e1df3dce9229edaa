package com.altatix.indexstore

/** A compilation unit recorded in the index. */
data class IndexUnit(
    val mainFile: String,
    val system: Boolean,
    val compiler: String,
    val records: List<IndexRecordRef>,
)
