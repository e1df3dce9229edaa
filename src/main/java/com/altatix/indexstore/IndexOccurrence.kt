package com.altatix.indexstore

/**
 * Equality covers every field, so one symbol at two positions gives distinct occurrences.
 */
data class IndexOccurrence(
    // Unified Symbol Resolution
    val usr: String,
    // Symbol name
    val name: String,
    // SymbolKind
    val kind: Int,
    // Symbol roles bitmask
    val roles: Long,
    val line: Int,
    val column: Int,
)
