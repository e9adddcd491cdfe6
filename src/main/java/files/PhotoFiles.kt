package files

import android.content.Context
import android.os.Environment
import java.io.File
import java.io.InputStream
import java.io.OutputStream

/**
 * Stream helpers for photo and landscape files, and new photo files.
 */
object PhotoFiles {
    /**
     * Reads the stream to its end; close decides whether the stream is closed after, even when
     * reading throws.
     */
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

    /**
     * A new empty file in the app's pictures folder; null when it can't be made.
     */
    @JvmStatic
    fun createFile(context: Context, name: String, ext: String): File? {
        // Falls back to internal storage when external storage is not available.
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.filesDir
        // An existing file of that name is returned as it is, because createNewFile's false result
        // is ignored.
        return runCatching { File(dir, name + ext).also { dir.mkdirs(); it.createNewFile() } }.getOrNull()
    }
}
