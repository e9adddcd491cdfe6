/*
 * Searches for the first unused name of the form "p" plus a number, starting just past the counter
 * stored under savedAuthorLandscapeCounter. It asks a remote checker when auth is enabled and a
 * file checker otherwise. For example, a stored 41 tries "p42", then "p43" if that is taken. The
 * name and its counter are kept for the caller, which stores the counter after a successful save.
 */
package app.eraser

import diagnostics.CrashReporter
import rs.lib.mp.RsError
import rs.lib.mp.task.ResultTask
import settings.FeatureUtils
import config.ExtraParamsStore

class AvailableNameTask : ResultTask<String?>() {
    private var foundName: String? = null
    var counter: Long = 0
        private set

    private fun createChecker(): NameChecker {
        return if (ExtraParamsStore.isAuthEnabled) RemoteNameChecker() else FileNameChecker()
    }


    override fun getResult(): String? {
        return this.foundName
    }

    fun setFoundName(foundName: String?) {
        this.foundName = foundName
    }

    override fun doRun() {
        var counter = FeatureUtils.getLong("savedAuthorLandscapeCounter", 0)

        try {
            val checker = createChecker()
            while (true) {
                counter++
                if (counter >= Long.MAX_VALUE) {
                    break
                }
                val name = "p" + counter
                if (checker.isNameTaken(name)) {
                    continue
                }

                this.setFoundName(name)
                this.counter = counter
                break
            }
        } catch (e: Exception) {
            CrashReporter.report(e)
        }



        // An exception from the checker also ends up here, because foundName is then still null.
        if (result == null) {
            errorFinish(RsError("FindAvailableLandscapeName", "Problem finding available name"))
        }
    }
}
