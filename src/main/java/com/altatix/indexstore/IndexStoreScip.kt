package com.altatix.indexstore

import com.altatix.scip.ScipEncoding
import com.altatix.scip.ScipMetadata
import com.altatix.scip.ScipOccurrence
import support.IndexStoreReader
import support.IndexableKinds
import support.ScipDocument
import support.ScipWriter
import java.nio.file.Path

/**
 * Builds a SCIP file from an index store.
 */
object IndexStoreScip {

    data class Written(val documents: Int, val occurrences: Int, val compiler: String)

    /**
     * Read every record of the non-system units in the index, group them by the file
     * they live in, and stream their occurrences into a SCIP file. Only files under
     * [rootPath] are emitted, with document paths relative to it. Positions are written
     * as UTF-8 byte columns.
     */
    fun writeIndex(
        library: IndexStoreLibrary,
        storePath: Path,
        rootPath: Path,
        outputPath: Path,
    ): Written {
        IndexStoreReader.open(library, storePath).use { reader ->
            val roots = listOf(
                rootPath.toAbsolutePath().normalize(),
                runCatching { rootPath.toRealPath() }.getOrNull(),
            ).filterNotNull().distinct()

            // Group the record names by the file each one lives in.
            val byDocument = sortedMapOf<String, MutableSet<String>>()
            var compiler = ""
            for (unitName in reader.unitNames()) {
                val unit = reader.unit(unitName) ?: continue
                if (unit.system) continue
                // The compiler comes from the first non-system unit and stays empty if there is
                // none.
                if (compiler.isEmpty()) compiler = unit.compiler
                for (ref in unit.records) {
                    if (ref.system) continue
                    val relative = relativeToRoot(roots, ref.path) ?: continue
                    byDocument.getOrPut(relative) { linkedSetOf() } += ref.name
                }
            }

            var totalOccurrences = 0
            val projectRoot = roots.first().toUri().toString()
            ScipWriter.open(
                outputPath,
                ScipMetadata(projectRoot, "indexstore", compiler),
            ).use { writer ->
                for ((relative, names) in byDocument) {
                    // A linked set collapses equal occurrences reported under more than one record
                    // name for the same file.
                    val occurrences = linkedSetOf<ScipOccurrence>()
                    for (name in names) {
                        reader.forEachOccurrence(name) { occurrence ->
                            addOccurrence(occurrences, occurrence)
                        }
                    }
                    // The sort is stable, so equal positions keep the order in which they were
                    // first seen.
                    val occurrenceList = occurrences.sortedWith(
                        compareBy({ it.startLine }, { it.startCharacter }),
                    )
                    totalOccurrences += occurrenceList.size
                    writer.write(
                        ScipDocument(
                            relativePath = relative,
                            language = languageOf(relative),
                            positionEncoding = ScipEncoding.UTF8,
                            occurrences = occurrenceList,
                        ),
                    )
                }
            }
            // The document count includes files that ended up with no occurrences.
            return Written(byDocument.size, totalOccurrences, compiler)
        }
    }

    private fun addOccurrence(set: MutableSet<ScipOccurrence>, occurrence: IndexOccurrence) {
        if (!IndexableKinds.isIndexable(occurrence.kind)) return
        // Implicit occurrences and those with a blank USR are dropped, as are ones with none of
        // the declaration, definition or reference bits.
        if (occurrence.usr.isBlank() || occurrence.roles and ROLE_IMPLICIT != 0L) return
        if ((occurrence.roles and ROLE_ALL) == 0L) return
        val name = stripSignature(occurrence.name)
        // Line and column are 1-based here and become 0-based below, so values under 1 would go
        // negative.
        if (name.isEmpty() || occurrence.line < 1 || occurrence.column < 1) return
        set.add(
            ScipOccurrence(
                symbol = buildSymbol(occurrence.usr, name),
                startLine = occurrence.line - 1,
                startCharacter = occurrence.column - 1,
                endLine = occurrence.line - 1,
                endCharacter = occurrence.column - 1 + name.toByteArray(Charsets.UTF_8).size,
                role = if (occurrence.roles and ROLE_DEFINITION != 0L) 1 else 0,
            ),
        )
    }

    /** Drop a trailing `(signature)` from a definition name, leaving `insert(_:at:)` as `insert`. */
    fun stripSignature(name: String): String = name.substringBefore('(')

    /**
     * Build a SCIP symbol in scheme `indexstore` from a USR: the USR becomes the package
     * and the name becomes a method descriptor.
     */
    fun buildSymbol(usr: String, name: String): String =
        "indexstore . . . ${escapeIdentifier(usr, quoteAlways = true)}" +
            "/${escapeIdentifier(name, quoteAlways = false)}()."

    /** Unless [quoteAlways] is set, a bare identifier stays bare; anything else is wrapped in backticks. */
    private fun escapeIdentifier(name: String, quoteAlways: Boolean): String {
        // USRs are always quoted; a backtick inside is doubled, so a`b becomes `a``b`.
        if (!quoteAlways && name.all { it.isLetterOrDigit() || it in "_+-$" }) return name
        return "`" + name.replace("`", "``") + "`"
    }

    private fun relativeToRoot(roots: List<Path>, path: String): String? {
        if (path.isEmpty()) return null
        val absolute = Path.of(path).normalize()
        // The first root that contains the path wins, and startsWith compares whole path
        // components.
        val root = roots.firstOrNull { absolute.startsWith(it) } ?: return null
        // Components are joined with "/" on every platform.
        return root.relativize(absolute).joinToString("/")
    }

    private fun languageOf(path: String): String = when (path.substringAfterLast('.', "")) {
        "swift" -> "swift"
        "m" -> "objective-c"
        "mm" -> "objective-cpp"
        "c", "h" -> "c"
        "cc", "cpp", "cxx", "hpp" -> "cpp"
        else -> ""
    }

    private const val ROLE_DEFINITION = 0x2L
    private const val ROLE_ALL = 0x7L // Declaration | Definition | Reference
    private const val ROLE_IMPLICIT = 0x100L
}
