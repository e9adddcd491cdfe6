package analytics

import app.logging.AppLog

/**
 * The app's analytics events and user properties. No analytics SDK is here: they go to AppLog.
 */
object Analytics {
    /**
     * Java callers reach the object as Analytics.instance.
     */
    @JvmField
    val instance = this

    /**
     * A null params map is logged as an empty string, not as "null".
     */
    @JvmStatic
    @JvmOverloads
    fun logEvent(name: String, params: Map<String, String>? = null) = AppLog.info("Analytics", "event %s %s", name, params ?: "")

    @JvmStatic
    fun setUserProperty(key: String, value: String) = AppLog.info("Analytics", "user property %s=%s", key, value)
}
