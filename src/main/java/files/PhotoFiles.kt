package files

import java.io.InputStream
import java.io.OutputStream

/**
 * Stream helpers for photo and landscape files.
 */
object PhotoFiles {
    @JvmStatic
    fun readBytes(input: InputStream, close: Boolean): ByteArray = try {
        input.readBytes()
    } finally {
        if (close) input.close()
    }

    @JvmStatic
    fun copy(input: InputStream, output: OutputStream) {
        input.copyTo(output)
    }
}
