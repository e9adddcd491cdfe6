/*
 * Keeps weak references to every registered ThreadController and finds the calling thread's
 * controller. The main looper's thread always maps to ThreadController.main; other threads map to
 * the first live controller reporting isInThread.
 */
package rs.lib.mp.thread

import android.os.Looper
import java.lang.ref.WeakReference

object ThreadUtil {
    private val controllers = ArrayList<WeakReference<ThreadController>>()

    @Synchronized
    internal fun register(controller: ThreadController) {
        controllers.add(WeakReference(controller))
    }

    /**
     * The controller of the calling thread, or null when the thread has none.
     */
    @JvmStatic
    @Synchronized
    fun getCurrentThread(): ThreadController? {
        if (Looper.myLooper() == Looper.getMainLooper()) return ThreadController.main
        // Drops references whose controllers were collected, so dead entries don't pile up.
        controllers.removeAll { it.get() == null }
        return controllers.firstNotNullOfOrNull { ref -> ref.get()?.takeIf { it.isInThread } }
    }
}
