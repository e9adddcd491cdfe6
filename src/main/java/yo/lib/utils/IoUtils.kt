package yo.lib.utils

import java.io.Closeable
import java.io.IOException

object IoUtils {
    /**
     * Closes it, if there is one, and ignores a failure to close.
     */
    @JvmStatic
    fun closeSilently(closeable: Closeable?) {
        try {
            // Only IOException is swallowed; other exceptions still propagate.
            closeable?.close()
        } catch (e: IOException) {
        }
    }
}
