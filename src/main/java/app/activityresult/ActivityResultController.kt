/*
 * Routes activity results to callbacks by request code. A listener registered for a code takes
 * precedence and stays registered after it fires. Results for the controller's default code go
 * once to resultEvent subscribers, which are then removed. The start methods launch an intent from
 * an Activity or Fragment with a request code; if no activity can handle it, they log the error
 * and show a short toast. Nothing fires unless the host passes its own onActivityResult calls to
 * this controller; clear drops both listeners and subscribers.
 */
package app.activityresult

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.util.SparseArray
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.logging.AppLog
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal

/**
 * requestCode is the code that startActivityForResult and startFragmentWithDefaultCode launch
 * with. It is also the only code whose results reach resultEvent.
 */
class ActivityResultController @JvmOverloads constructor(
    private var requestCode: Int = 50
) {
    /**
     * Built fresh for each delivered result. isOk is true only for RESULT_OK, and extras is an
     * empty array when the caller passed none.
     */
    class ActivityResult {
        @JvmField
        var data: Intent? = null
        @JvmField
        var isOk = false
        @JvmField
        var extras: Array<Any?> = arrayOf()
        @JvmField
        var resultCode = 0
    }

    /**
     * Subscriptions last for one dispatch only, so subscribers must add themselves again before
     * each launch whose result they need.
     */
    @JvmField
    var resultEvent = Signal<ActivityResult?>()
    /**
     * Listeners are keyed by request code. put replaces any earlier listener for the same code.
     */
    private val listeners = SparseArray<EventListener<ActivityResult>>()

    private fun dispatchResult(code: Int, resultCode: Int, data: Intent?, extras: Array<Any?>) {
        val e = createResult(code, resultCode, data, extras)
        resultEvent.dispatch(e)
        // Removing all subscribers right after dispatch is what makes resultEvent one-shot.
        resultEvent.removeAll()
    }

    fun clear() {
        resultEvent.removeAll()
        listeners.clear()
    }

    /**
     * @param code activity request code
     * @param resultCode activity result code
     * @param data intent data
     * @param extras activity extras
     * @return true if handled
     */
    fun onActivityResult(
        code: Int,
        resultCode: Int,
        data: Intent?,
        extras: Array<Any?>? = null
    ): Boolean {
        AppLog.info(
            "ActivityResultController",
            "onActivityResult: code=%d, result=%d, data=%s",
            code,
            resultCode,
            data
        )
        // Null extras become an empty array, so listeners and subscribers never see null extras.
        val extrasArray = extras ?: arrayOf()
        // A listener wins even for the default code. With a listener on 50 and requestCode 50,
        // only the listener runs and resultEvent subscribers stay waiting.
        if (listeners[code] != null) {
            listeners[code].onEvent(createResult(code, resultCode, data, extrasArray))
            return true
        }
        // Unknown codes return false so the caller can pass the result on elsewhere.
        if (code != requestCode) return false
        dispatchResult(code, resultCode, data, extrasArray)
        return true
    }

    /**
     * Registration persists across results until clear is called.
     */
    fun registerListener(code: Int, listener: EventListener<ActivityResult>) {
        listeners.put(code, listener)
    }

    fun startFragmentForResult(code: Int, fragment: Fragment, intent: Intent) {
        AppLog.info("ActivityResultController", "start: code=%d, %s", code, intent)
        try {
            fragment.startActivityForResult(intent, code)
        } catch (e: ActivityNotFoundException) {
            AppLog.error(e)
            Toast.makeText(
                fragment.activity,
                "No activity or application found to handle" + if (intent.action != null) ": " + intent.action else " the intent",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    fun startActivityForResult(activity: Activity, intent: Intent) {
        AppLog.info("ActivityResultController", "start: code=%d, %s", requestCode, intent)
        try {
            activity.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            AppLog.error(e)
            Toast.makeText(
                activity,
                "No activity or application found to handle" + if (intent.action != null) ": " + intent.action else " the intent",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Its result goes to resultEvent unless a listener is registered for requestCode.
     */
    fun startFragmentWithDefaultCode(fragment: Fragment, intent: Intent) {
        startFragmentForResult(requestCode, fragment, intent)
    }

    companion object {
        private fun createResult(
            code: Int,
            resultCode: Int,
            data: Intent?,
            extras: Array<Any?>
        ): ActivityResult {
            val e = ActivityResult()
            e.data = data
            // Any code but RESULT_OK, including cancel, yields isOk false.
            e.isOk = Activity.RESULT_OK == resultCode
            e.extras = extras
            e.resultCode = resultCode
            return e
        }
    }
}
