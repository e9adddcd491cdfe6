/*
 * Treats a name as taken when the author landscapes directory already holds a file named by
 * toYlaFileName for it. The directory is created when the checker is built, and construction
 * throws if that fails.
 */
package app.eraser

import app.photo.PhotoLandscapeHelper
import core.AppComponents
import java.io.File

internal class FileNameChecker : NameChecker {
    private val directory: File

    init {
        val landscapeHelper = PhotoLandscapeHelper(AppComponents.get().context)
        val dirPathString = landscapeHelper.getDirectoryPath(PhotoLandscapeHelper.STORAGE_AUTHOR_LANDSCAPES)
        directory = File(dirPathString)
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                throw Exception("Problem accessing my dir")
            }
        }
    }

    override fun isNameTaken(landscapeName: String): Boolean {
        val fileName = PhotoLandscapeHelper.toYlaFileName(landscapeName)
        val file = File(directory, fileName)
        return file.exists()
    }
}
