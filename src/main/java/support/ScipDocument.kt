package support

import com.altatix.scip.ScipEncoding
import com.altatix.scip.ScipOccurrence

/** One file of the SCIP index, with its path relative to the project root. */
data class ScipDocument(
    val relativePath: String,
    val language: String,
    val positionEncoding: ScipEncoding,
    val occurrences: List<ScipOccurrence>,
)
