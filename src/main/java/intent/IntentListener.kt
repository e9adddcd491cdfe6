package intent

import android.content.Intent

/**
 * Hears the result that a screen hands back.
 */
abstract class IntentListener {
    abstract fun onResult(intent: Intent)
}
