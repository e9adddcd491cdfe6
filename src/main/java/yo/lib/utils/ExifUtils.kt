package yo.lib.utils

import androidx.exifinterface.media.ExifInterface
import java.io.InputStream

object ExifUtils {
    /**
     * The clockwise rotation, in degrees, that the image's EXIF orientation asks for.
     */
    @JvmStatic
    fun getRotation(input: InputStream): Int =
        when (ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
}
