package intent

import android.content.Intent

/**
 * Hears the result that a screen hands back; null when the screen was left without one.
 */
abstract class IntentListener {
    /**
     * Implementations have to handle a null intent, since the screen may close without a result.
     */
    abstract fun onResult(intent: Intent?)
}
