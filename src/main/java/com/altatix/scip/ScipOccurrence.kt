package com.altatix.scip

/**
 * One SCIP occurrence with 0-based positions. Equality covers every field, so equal
 * occurrences collapse in a set.
 */
data class ScipOccurrence(
    val symbol: String,
    val startLine: Int,
    val startCharacter: Int,
    val endLine: Int,
    val endCharacter: Int,
    // SCIP SymbolRole bits, 1 for a definition
    val role: Int,
)
