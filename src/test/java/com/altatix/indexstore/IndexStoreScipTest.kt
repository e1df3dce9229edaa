/*
 * Exercises IndexStoreScip and IndexStoreLibrary against the native library whose path is the
 * indexstore.library system property. The main test writes a store as tab-separated text files,
 * runs writeIndex and decodes the result with UnknownFieldSet by field number, so the SCIP layout
 * is checked without generated classes. Smaller tests cover a missing store, a library lacking the
 * expected functions, and symbol formatting.
 */
package com.altatix.indexstore

import com.google.protobuf.ByteString
import com.google.protobuf.CodedInputStream
import com.google.protobuf.UnknownFieldSet
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

class IndexStoreScipTest {

    @TempDir
    lateinit var temp: Path

    /**
     * Lazy, so the library loads only once a test needs it.
     */
    private val library by lazy { IndexStoreLibrary.openLibrary(Path.of(System.getProperty("indexstore.library"))) }

    @Test
    fun `writeIndex converts the project's units and records into SCIP documents`() {
        val project = Files.createDirectories(temp.resolve("project"))
        // The root is given through a link, so only its real path contains the store's files.
        val root = Files.createSymbolicLink(temp.resolve("link"), project)
        val store = temp.resolve("store")
        // A unit file holds main file, compiler and system flag, then kind, system flag, name and
        // path per dependency; this system unit contributes nothing.
        write(store.resolve("units/0-system.o"), "$project/s.swift", "system-compiler", "1", "2\t0\tsystem-unit\t$project/s.swift")
        // Only z-1, z-2 and a-1 reach the output: missing has no record file, kind 1 is not a
        // record, and the system record and the file outside the root are dropped.
        write(
            store.resolve("units/app.o"),
            "$project/lib/z.swift", "swiftc 6", "0",
            "2\t0\tz-1\t$project/lib/z.swift",
            "2\t0\tz-2\t$project/lib/z.swift",
            "2\t0\tmissing\t$project/lib/z.swift",
            "1\t0\tz-1\t$project/lib/unit.swift",
            "2\t1\tsystem-record\t$project/lib/y.swift",
            "2\t0\toutside\t$temp/outside.swift",
            "2\t0\ta-1\t$project/a.c",
        )
        write(store.resolve("units/later.o"), "$project/a.c", "later-compiler", "0")
        // Each record line holds line, column, roles, kind, USR and name, counted from 1; only
        // insert and café come through, unknown having kind 0 and blank an empty USR.
        write(
            store.resolve("records/z-1"),
            "3\t7\t2\t12\ts:6insert\tinsert(_:at:)",
            "1\t1\t4\t0\ts:7unknown\tunknown",
            "1\t2\t260\t5\ts:8implicit\timplicit",
            "1\t3\t4\t5\t\tblank",
            "1\t4\t8\t5\ts:4read\tread",
            "2\t5\t4\t5\ts:4cafe\tcafé",
        )
        // The repeated café occurrence collapses into one, leaving three for z.swift.
        write(store.resolve("records/z-2"), "2\t5\t4\t5\ts:4cafe\tcafé", "1\t9\t1\t5\ts:5first\tfirst")
        write(store.resolve("records/a-1"), "1\t1\t2\t12\tc:@F@main\tmain")
        for (record in listOf("system-unit", "system-record", "outside")) {
            write(store.resolve("records/$record"), "1\t1\t2\t5\ts:1x\tx")
        }
        val output = temp.resolve("index.scip")

        val written = IndexStoreScip.writeIndex(library, store, root, output)

        // Two documents and four occurrences; the compiler is app.o's, not the system or later
        // unit's.
        assertEquals(IndexStoreScip.Written(documents = 2, occurrences = 4, compiler = "swiftc 6"), written)
        val index = UnknownFieldSet.parseFrom(Files.readAllBytes(output))
        val metadata = UnknownFieldSet.parseFrom(index.getField(1).lengthDelimitedList.single())
        val toolInfo = UnknownFieldSet.parseFrom(metadata.getField(2).lengthDelimitedList.single())
        // The project root is the link's URI, not the real path, and the tool version is the
        // compiler string.
        assertEquals(listOf(root.toUri().toString(), "indexstore", "swiftc 6"), listOf(metadata.text(3), toolInfo.text(1), toolInfo.text(2)))
        val documents = index.getField(2).lengthDelimitedList.map { document ->
            val fields = UnknownFieldSet.parseFrom(document)
            val occurrences = fields.getField(2).lengthDelimitedList.map { bytes ->
                val occurrence = UnknownFieldSet.parseFrom(bytes)
                val range = CodedInputStream.newInstance(occurrence.getField(1).lengthDelimitedList.single().toByteArray())
                val numbers = generateSequence { if (range.isAtEnd) null else range.readInt32() }.toList()
                "$numbers ${occurrence.text(2)} ${occurrence.getField(3).varintList}"
            }
            // Path, language and position encoding, where 1 is UTF8.
            listOf(fields.text(1), fields.text(4), fields.getField(6).varintList.single()) + occurrences
        }
        assertEquals(
            listOf(
                listOf("a.c", "c", 1L, "[0, 0, 4] indexstore . . . `c:@F@main`/main(). [1]"),
                listOf(
                    "lib/z.swift", "swift", 1L,
                    "[0, 8, 13] indexstore . . . `s:5first`/first(). []",
                    "[1, 4, 9] indexstore . . . `s:4cafe`/café(). []",
                    "[2, 6, 12] indexstore . . . `s:6insert`/insert(). [1]",
                ),
            ),
            documents,
        )
    }

    @Test
    fun `writeIndex fails with libIndexStore's message for a path that holds no store`() {
        val error = assertThrows(IOException::class.java) {
            IndexStoreScip.writeIndex(library, temp.resolve("none"), temp, temp.resolve("index.scip"))
        }
        assertEquals("no index store at ${temp.resolve("none")}", error.message)
    }

    @Test
    fun `openLibrary fails on a library that lacks libIndexStore's functions`() {
        // libjava.so is a real JDK library without libIndexStore's functions.
        val other = Path.of(System.getProperty("java.home"), "lib", "libjava.so")
        val error = assertThrows(IllegalStateException::class.java) { IndexStoreLibrary.openLibrary(other) }
        assertEquals("libIndexStore has no indexstore_error_get_description", error.message)
    }

    @Test
    fun `buildSymbol quotes the USR always and the name unless it is a plain identifier`() {
        assertEquals("indexstore . . . `s:4main3FooV`/Foo_1().", IndexStoreScip.buildSymbol("s:4main3FooV", "Foo_1"))
        // Backticks inside the USR or name are doubled, and a name with a space is quoted.
        assertEquals("indexstore . . . `c:a``b`/`x y``z`().", IndexStoreScip.buildSymbol("c:a`b", "x y`z"))
    }

    @Test
    fun `stripSignature drops the signature`() {
        assertEquals("insert", IndexStoreScip.stripSignature("insert(_:at:)"))
    }

    private fun write(path: Path, vararg lines: String) {
        Files.createDirectories(path.parent)
        Files.write(path, lines.toList())
    }

    /**
     * single() fails the test if the field is absent or repeated.
     */
    private fun UnknownFieldSet.text(number: Int): String = getField(number).lengthDelimitedList.single().toStringUtf8()
}
