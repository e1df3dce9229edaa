/*
 * Binds libIndexStore's C functions as foreign-function downcall handles, and builds upcall stubs
 * so that Kotlin callbacks can be handed to its apply_f iteration functions. openLibrary loads the
 * library and runs the constructor, whose property initializers resolve each symbol at once, so a
 * missing function fails construction. Handles that return strings by value use stringLayout, and
 * readString turns the returned segment into a String.
 */
package com.altatix.indexstore

import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemoryLayout
import java.lang.foreign.MemorySegment
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout.ADDRESS
import java.lang.foreign.ValueLayout.JAVA_BOOLEAN
import java.lang.foreign.ValueLayout.JAVA_BYTE
import java.lang.foreign.ValueLayout.JAVA_INT
import java.lang.foreign.ValueLayout.JAVA_LONG
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.nio.file.Path

/**
 * The private constructor leaves openLibrary as the only way to get an instance.
 */
class IndexStoreLibrary private constructor(
    private val lookup: SymbolLookup,
) {
    /**
     * This must stay declared above the handle properties, because their initializers call
     * bindSymbol, which uses linker; declared later, it would still be null when they run.
     */
    private val linker = Linker.nativeLinker()

    /**
     * This returns a bare address rather than stringLayout, so its result is not a string
     * reference and cannot be passed to readString.
     */
    val errorGetDescription: MethodHandle = bindSymbol(
        name = "indexstore_error_get_description",
        descriptor = FunctionDescriptor.of(ADDRESS, ADDRESS),
    )
    val errorDispose: MethodHandle = bindSymbol(
        name = "indexstore_error_dispose",
        descriptor = FunctionDescriptor.ofVoid(ADDRESS),
    )
    val storeCreate: MethodHandle = bindSymbol(
        name = "indexstore_store_create",
        descriptor = FunctionDescriptor.of(ADDRESS, ADDRESS, ADDRESS),
    )
    val storeDispose: MethodHandle = bindSymbol(
        name = "indexstore_store_dispose",
        descriptor = FunctionDescriptor.ofVoid(ADDRESS),
    )
    val storeUnitsApplyF: MethodHandle = bindSymbol(
        name = "indexstore_store_units_apply_f",
        descriptor = FunctionDescriptor.of(JAVA_BOOLEAN, ADDRESS, JAVA_INT, ADDRESS, ADDRESS),
    )
    val unitReaderCreate: MethodHandle = bindSymbol(
        name = "indexstore_unit_reader_create",
        descriptor = FunctionDescriptor.of(ADDRESS, ADDRESS, ADDRESS, ADDRESS),
    )
    val unitReaderDispose: MethodHandle = bindSymbol(
        name = "indexstore_unit_reader_dispose",
        descriptor = FunctionDescriptor.ofVoid(ADDRESS),
    )
    val unitReaderIsSystemUnit: MethodHandle = bindSymbol(
        name = "indexstore_unit_reader_is_system_unit",
        descriptor = FunctionDescriptor.of(JAVA_BOOLEAN, ADDRESS),
    )
    /**
     * The return layout is a struct, so the handle expects an extra leading SegmentAllocator
     * argument that allocates the returned stringLayout segment; the same holds for each
     * stringLayout handle.
     */
    val unitReaderGetMainFile: MethodHandle = bindSymbol(
        name = "indexstore_unit_reader_get_main_file",
        descriptor = FunctionDescriptor.of(stringLayout, ADDRESS),
    )
    val unitReaderGetProviderVersion: MethodHandle = bindSymbol(
        name = "indexstore_unit_reader_get_provider_version",
        descriptor = FunctionDescriptor.of(stringLayout, ADDRESS),
    )
    val unitReaderDependenciesApplyF: MethodHandle = bindSymbol(
        name = "indexstore_unit_reader_dependencies_apply_f",
        descriptor = FunctionDescriptor.of(JAVA_BOOLEAN, ADDRESS, ADDRESS, ADDRESS),
    )
    val unitDependencyGetKind: MethodHandle = bindSymbol(
        name = "indexstore_unit_dependency_get_kind",
        descriptor = FunctionDescriptor.of(JAVA_INT, ADDRESS),
    )
    val unitDependencyIsSystem: MethodHandle = bindSymbol(
        name = "indexstore_unit_dependency_is_system",
        descriptor = FunctionDescriptor.of(JAVA_BOOLEAN, ADDRESS),
    )
    val unitDependencyGetFilepath: MethodHandle = bindSymbol(
        name = "indexstore_unit_dependency_get_filepath",
        descriptor = FunctionDescriptor.of(stringLayout, ADDRESS),
    )
    val unitDependencyGetName: MethodHandle = bindSymbol(
        name = "indexstore_unit_dependency_get_name",
        descriptor = FunctionDescriptor.of(stringLayout, ADDRESS),
    )
    val recordReaderCreate: MethodHandle = bindSymbol(
        name = "indexstore_record_reader_create",
        descriptor = FunctionDescriptor.of(ADDRESS, ADDRESS, ADDRESS, ADDRESS),
    )
    val recordReaderDispose: MethodHandle = bindSymbol(
        name = "indexstore_record_reader_dispose",
        descriptor = FunctionDescriptor.ofVoid(ADDRESS),
    )
    val recordReaderOccurrencesApplyF: MethodHandle = bindSymbol(
        name = "indexstore_record_reader_occurrences_apply_f",
        descriptor = FunctionDescriptor.of(JAVA_BOOLEAN, ADDRESS, ADDRESS, ADDRESS),
    )
    val occurrenceGetSymbol: MethodHandle = bindSymbol(
        name = "indexstore_occurrence_get_symbol",
        descriptor = FunctionDescriptor.of(ADDRESS, ADDRESS),
    )
    val occurrenceGetRoles: MethodHandle = bindSymbol(
        name = "indexstore_occurrence_get_roles",
        descriptor = FunctionDescriptor.of(JAVA_LONG, ADDRESS),
    )
    /**
     * It returns void, so any result can come back only through memory at the two trailing address
     * arguments.
     */
    val occurrenceGetLineCol: MethodHandle = bindSymbol(
        name = "indexstore_occurrence_get_line_col",
        descriptor = FunctionDescriptor.ofVoid(ADDRESS, ADDRESS, ADDRESS),
    )
    val symbolGetKind: MethodHandle = bindSymbol(
        name = "indexstore_symbol_get_kind",
        descriptor = FunctionDescriptor.of(JAVA_INT, ADDRESS),
    )
    val symbolGetName: MethodHandle = bindSymbol(
        name = "indexstore_symbol_get_name",
        descriptor = FunctionDescriptor.of(stringLayout, ADDRESS),
    )
    val symbolGetUsr: MethodHandle = bindSymbol(
        name = "indexstore_symbol_get_usr",
        descriptor = FunctionDescriptor.of(stringLayout, ADDRESS),
    )

    /**
     * For an unknown name, lookup.find yields an empty Optional, which becomes an
     * IllegalStateException; since the property initializers call this, one missing symbol aborts
     * construction.
     */
    private fun bindSymbol(name: String, descriptor: FunctionDescriptor): MethodHandle {
        val address = lookup.find(name).orElseThrow { missingSymbolError(name) }
        return linker.downcallHandle(address, descriptor)
    }

    fun createUpcallStub(
        arena: Arena,
        layout: MemoryLayout?,
        applier: Applier,
    ): MemorySegment {
        val target = applierHandle.bindTo(applier)
        // After bindTo fixes the receiver, the handle takes two MemorySegment arguments. The item
        // layout must therefore be an address or a struct such as stringLayout; a value layout
        // like JAVA_INT would not match, and upcallStub would reject it. Null means a plain
        // address.
        val descriptor = FunctionDescriptor.of(
            JAVA_BOOLEAN,
            ADDRESS,
            layout ?: ADDRESS,
        )
        // Native code can use the stub only while arena stays open; once the arena is closed, any
        // native holder of the pointer has an invalid function.
        return linker.upcallStub(target, descriptor, arena)
    }

    private fun missingSymbolError(name: String): IllegalStateException =
        IllegalStateException("libIndexStore has no $name")

    /**
     * Address arguments arrive as zero-length segments, so an implementation must reinterpret them
     * before reading; the returned Boolean goes back to native code as the callback's result.
     */
    fun interface Applier {
        fun apply(context: MemorySegment, item: MemorySegment): Boolean
    }

    companion object {
        /**
         * Layout of a libIndexStore string reference: a data pointer followed by a 64-bit length.
         * Used as the return type for every libIndexStore function that returns a string by value.
         */
        val stringLayout: MemoryLayout = MemoryLayout.structLayout(
            ADDRESS.withName("data"),
            JAVA_LONG.withName("length"),
        )

        /**
         * Resolved once against the interface method, this gives a handle whose first parameter is
         * the Applier receiver that createUpcallStub binds.
         */
        private val applierHandle: MethodHandle = MethodHandles.lookup().findVirtual(
            Applier::class.java,
            "apply",
            MethodType.methodType(Boolean::class.java, MemorySegment::class.java, MemorySegment::class.java),
        )

        /**
         * The global arena keeps the library loaded for the life of the process; a path that is
         * not a loadable library fails inside libraryLookup before any symbol is bound.
         */
        fun openLibrary(path: Path): IndexStoreLibrary {
            return IndexStoreLibrary(SymbolLookup.libraryLookup(path, Arena.global()))
        }

        /**
         * Reads a string reference segment that libIndexStore returned by value
         * (returns empty string if zero-length or null pointer).
         */
        fun readString(segment: MemorySegment): String {
            val data = segment.get(ADDRESS, 0L)
            // The length follows the pointer directly; with 8-byte addresses that is offset 8,
            // which matches stringLayout, whose two 8-byte fields need no padding.
            val length = segment.get(JAVA_LONG, ADDRESS.byteSize())
            return if (data == MemorySegment.NULL || length <= 0L) {
                ""
            } else {
                // The fetched pointer has zero size, so reinterpret widens it to length bytes; for
                // a length of 5, exactly five bytes are copied and decoded, and no terminating NUL
                // is needed.
                data.reinterpret(length).toArray(JAVA_BYTE).toString(Charsets.UTF_8)
            }
        }
    }
}
