package com.altatix.indexstore

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import java.nio.file.Path

class IndexStoreLibraryTest {

    @Test
    fun `openLibrary fails on a library that lacks libIndexStore's functions`() {
        val other = Path.of(System.getProperty("java.home"), "lib", "libjava.so")
        val error = assertThrows(IllegalStateException::class.java) { IndexStoreLibrary.openLibrary(other) }
        assertEquals("libIndexStore has no indexstore_error_get_description", error.message)
    }
}
