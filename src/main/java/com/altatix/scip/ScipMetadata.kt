package com.altatix.scip

/** The SCIP index metadata: the project root's URI and the tool that wrote the index. */
data class ScipMetadata(
    val projectRoot: String,
    val toolName: String,
    val toolVersion: String,
)
