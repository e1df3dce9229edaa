/*
 * Reads units and records from a native libIndexStore store through the foreign function API,
 * keeping only the store handle between calls. Each read opens its own confined arena and creates
 * a native reader. It registers an upcall applier that copies every visited item into a Kotlin
 * list, then disposes the reader in a finally block before the arena closes. Instances come only
 * from open, and close disposes the store, after which no read should be made.
 */
package support

import com.altatix.indexstore.IndexOccurrence
import com.altatix.indexstore.IndexRecordRef
import com.altatix.indexstore.IndexStoreLibrary
import com.altatix.indexstore.IndexUnit
import java.io.Closeable
import java.io.IOException
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout.ADDRESS
import java.lang.foreign.ValueLayout.JAVA_INT
import java.lang.invoke.MethodHandle
import java.nio.file.Path

/**
 * Reads an open index store through the handles that [IndexStoreLibrary] binds. Appliers only
 * collect; what they collect is used once the native call has returned.
 */
class IndexStoreReader private constructor(
    private val library: IndexStoreLibrary,
    private val store: MemorySegment,
) : Closeable {

    /** The names of every unit in the store, sorted by libIndexStore. */
    fun unitNames(): List<String> {
        // Filled inside the callback but returned only after the arena, and with it the upcall
        // stub, has closed.
        val names = mutableListOf<String>()
        Arena.ofConfined().use { arena ->
            val applier = library.createUpcallStub(arena, IndexStoreLibrary.stringLayout) { _, name ->
                names += IndexStoreLibrary.readString(name)
                // Returning true tells libIndexStore to keep iterating, so every unit is visited.
                true
            }
            // Passes 1 as the sort flag and a NULL context, since the lambda captures its own
            // state.
            library.storeUnitsApplyF.invoke(store, SORTED, MemorySegment.NULL, applier)
        }
        return names
    }

    /** The unit with its record dependencies, or null when it can't be read. */
    fun unit(name: String): IndexUnit? = Arena.ofConfined().use { arena ->
        val error = arena.allocate(ADDRESS)
        // A NULL reader signals failure, with the cause left in the error slot.
        val reader = library.unitReaderCreate.invoke(store, arena.allocateFrom(name), error) as MemorySegment
        if (reader == MemorySegment.NULL) {
            disposeError(library, error)
            // This returns from unit itself, since use is inline; the arena still closes on the
            // way out.
            return null
        }
        try {
            val records = mutableListOf<IndexRecordRef>()
            val applier = library.createUpcallStub(arena, null) { _, dependency ->
                if (library.unitDependencyGetKind.invoke(dependency) as Int == DEPENDENCY_RECORD) {
                    records += IndexRecordRef(
                        name = string(arena, library.unitDependencyGetName, dependency),
                        path = string(arena, library.unitDependencyGetFilepath, dependency),
                        system = library.unitDependencyIsSystem.invoke(dependency) as Boolean,
                    )
                }
                true
            }
            // Visits every dependency first, so records is complete when the unit is built.
            library.unitReaderDependenciesApplyF.invoke(reader, MemorySegment.NULL, applier)
            IndexUnit(
                mainFile = string(arena, library.unitReaderGetMainFile, reader),
                system = library.unitReaderIsSystemUnit.invoke(reader) as Boolean,
                compiler = string(arena, library.unitReaderGetProviderVersion, reader),
                records = records,
            )
        } finally {
            // Disposed even when reading a string throws, so a failing unit leaves no native
            // reader open.
            library.unitReaderDispose.invoke(reader)
        }
    }

    /** A record that can't be read has no occurrences. */
    fun forEachOccurrence(recordName: String, action: (IndexOccurrence) -> Unit) {
        // Buffering keeps action out of the native callback: it runs only after the record reader
        // is disposed and the arena closed.
        val occurrences = mutableListOf<IndexOccurrence>()
        Arena.ofConfined().use { arena ->
            val error = arena.allocate(ADDRESS)
            val reader = library.recordReaderCreate.invoke(store, arena.allocateFrom(recordName), error) as MemorySegment
            if (reader == MemorySegment.NULL) {
                disposeError(library, error)
                return
            }
            try {
                // Line and column come back through two unsigned out-pointers.
                val lineColumn = arena.allocate(JAVA_INT, 2)
                val applier = library.createUpcallStub(arena, null) { _, occurrence ->
                    val symbol = library.occurrenceGetSymbol.invoke(occurrence) as MemorySegment
                    // The same two-int buffer serves every occurrence; the column out-pointer is a
                    // slice offset by one int, 4 bytes.
                    library.occurrenceGetLineCol.invoke(occurrence, lineColumn, lineColumn.asSlice(JAVA_INT.byteSize()))
                    // Line and column are copied out at once, before the next callback overwrites
                    // the shared buffer.
                    occurrences += IndexOccurrence(
                        usr = string(arena, library.symbolGetUsr, symbol),
                        name = string(arena, library.symbolGetName, symbol),
                        kind = library.symbolGetKind.invoke(symbol) as Int,
                        roles = library.occurrenceGetRoles.invoke(occurrence) as Long,
                        line = lineColumn.getAtIndex(JAVA_INT, 0),
                        column = lineColumn.getAtIndex(JAVA_INT, 1),
                    )
                    true
                }
                library.recordReaderOccurrencesApplyF.invoke(reader, MemorySegment.NULL, applier)
            } finally {
                library.recordReaderDispose.invoke(reader)
            }
        }
        occurrences.forEach(action)
    }

    override fun close() {
        // Every read passes store, so no read should follow close.
        library.storeDispose.invoke(store)
    }

    /** Handles whose C function returns a string by value take the allocator first. */
    private fun string(arena: Arena, handle: MethodHandle, item: MemorySegment): String =
        IndexStoreLibrary.readString(handle.invoke(arena, item) as MemorySegment)

    companion object {
        private const val SORTED = 1
        private const val DEPENDENCY_RECORD = 2

        /** A store that libIndexStore can't open fails with its message. */
        fun open(library: IndexStoreLibrary, storePath: Path): IndexStoreReader = Arena.ofConfined().use { arena ->
            val error = arena.allocate(ADDRESS)
            // The path string only has to outlive this call; the returned store handle survives
            // the arena closing below.
            val store = library.storeCreate.invoke(arena.allocateFrom(storePath.toString()), error) as MemorySegment
            // The message is libIndexStore's own description, or empty when no error object was
            // set.
            if (store == MemorySegment.NULL) throw IOException(disposeError(library, error))
            IndexStoreReader(library, store)
        }

        /** The message of the error in the out-pointer [error], which is disposed. */
        private fun disposeError(library: IndexStoreLibrary, error: MemorySegment): String {
            val handle = error.get(ADDRESS, 0L)
            if (handle == MemorySegment.NULL) return ""
            val description = library.errorGetDescription.invoke(handle) as MemorySegment
            // The description pointer is widened so getString can read up to its terminating NUL,
            // and is copied before the error is disposed.
            val message = description.reinterpret(Long.MAX_VALUE).getString(0L)
            library.errorDispose.invoke(handle)
            return message
        }
    }
}
