/*
 * Immutable value grouping a record's name, path and system flag.
 */
package com.altatix.indexstore

data class IndexRecordRef(
    val name: String,
    val path: String,
    val system: Boolean,
)
