package rs.lib.mp.thread

import android.os.Looper

object ThreadUtil {
    private val controllers = HashMap<Looper, ThreadController>()

    @Synchronized
    internal fun register(controller: ThreadController) {
        controllers[controller.looper] = controller
    }

    /**
     * The controller of the calling thread, or null when the thread has none.
     */
    @JvmStatic
    @Synchronized
    fun getCurrentThread(): ThreadController? {
        val looper = Looper.myLooper() ?: return null
        return controllers[looper] ?: if (looper == Looper.getMainLooper()) ThreadController.main else null
    }
}
