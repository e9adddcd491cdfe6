package app.logging

import support.CrashReporter

object AppLog {

    fun setEnabled(enabled: Boolean) {
    }

    /**
     * Both methods forward to the crash reporter; setEnabled does nothing.
     */
    fun logInfo(tag: String, message: String) {
        CrashReporter.info(tag, message)
    }

    fun logDebug(tag: String, message: String) {
        CrashReporter.log(tag + "::" + message)
    }

}
