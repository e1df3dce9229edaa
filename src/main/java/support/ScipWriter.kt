package support

import com.altatix.scip.ScipMetadata
import com.google.protobuf.CodedOutputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path

/**
 * Writes a SCIP `Index` protobuf message one document at a time: the metadata first, then
 * each document as a repeated field, so the whole index never sits in memory. Fields that
 * hold proto3 defaults (zero, empty) are left out, as protobuf itself does.
 */
class ScipWriter private constructor(
    private val stream: OutputStream,
) : Closeable {

    private val output = CodedOutputStream.newInstance(stream)

    fun write(document: ScipDocument) {
        val bytes = message { out ->
            out.writeString(1, document.relativePath)
            for (occurrence in document.occurrences) {
                out.writeByteArray(
                    2,
                    message { field ->
                        // Range is packed int32: three values when the occurrence stays on one line.
                        val range = if (occurrence.startLine == occurrence.endLine) {
                            listOf(occurrence.startLine, occurrence.startCharacter, occurrence.endCharacter)
                        } else {
                            listOf(occurrence.startLine, occurrence.startCharacter, occurrence.endLine, occurrence.endCharacter)
                        }
                        field.writeByteArray(1, message { packed -> range.forEach(packed::writeInt32NoTag) })
                        field.writeString(2, occurrence.symbol)
                        if (occurrence.role != 0) field.writeInt32(3, occurrence.role)
                    },
                )
            }
            if (document.language.isNotEmpty()) out.writeString(4, document.language)
            out.writeEnum(6, document.positionEncoding.value)
        }
        output.writeByteArray(2, bytes)
    }

    override fun close() {
        output.flush()
        stream.close()
    }

    companion object {
        fun open(outputPath: Path, metadata: ScipMetadata): ScipWriter {
            val writer = ScipWriter(Files.newOutputStream(outputPath))
            // Metadata is field 1; its version (field 1) is 0, UnspecifiedProtocolVersion.
            val toolInfo = message { out ->
                out.writeString(1, metadata.toolName)
                if (metadata.toolVersion.isNotEmpty()) out.writeString(2, metadata.toolVersion)
            }
            writer.output.writeByteArray(
                1,
                message { out ->
                    out.writeByteArray(2, toolInfo)
                    out.writeString(3, metadata.projectRoot)
                },
            )
            return writer
        }

        /** Encode one nested message into bytes, to be written as a length-delimited field. */
        private fun message(build: (CodedOutputStream) -> Unit): ByteArray {
            val bytes = ByteArrayOutputStream()
            val out = CodedOutputStream.newInstance(bytes)
            build(out)
            out.flush()
            return bytes.toByteArray()
        }
    }
}
