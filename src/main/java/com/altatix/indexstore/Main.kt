/*
 * Command-line entry point: loads the native library named by the first of exactly four arguments,
 * has IndexStoreScip.writeIndex convert the store and prints the counts it returns.
 */
package com.altatix.indexstore

import java.nio.file.Path
import kotlin.system.exitProcess

/** Converts an index store into a SCIP file: `<libIndexStore> <store> <project root> <output>`. */
fun main(args: Array<String>) {
    if (args.size != 4) {
        System.err.println("usage: <libIndexStore.so> <index store> <project root> <output.scip>")
        // Exit status 2 reports a wrong argument count.
        exitProcess(2)
    }
    val library = IndexStoreLibrary.openLibrary(Path.of(args[0]))
    val written = IndexStoreScip.writeIndex(
        library = library,
        storePath = Path.of(args[1]),
        rootPath = Path.of(args[2]),
        outputPath = Path.of(args[3]),
    )
    println("documents: ${written.documents}, occurrences: ${written.occurrences}, compiler: ${written.compiler}")
}
