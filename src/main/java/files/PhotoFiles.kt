package files

import android.content.Context
import android.os.Environment
import java.io.File

object PhotoFiles {
    /**
     * A new empty file in the app's pictures folder; null when it can't be made.
     */
    @JvmStatic
    fun createFile(context: Context, name: String, ext: String): File? {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.filesDir
        return runCatching { File(dir, name + ext).also { dir.mkdirs(); it.createNewFile() } }.getOrNull()
    }
}
