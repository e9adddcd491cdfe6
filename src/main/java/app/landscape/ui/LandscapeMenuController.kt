/*
 * Carries out the landscape screen's menu actions for a MainFragment. These open another app,
 * start the guide, open landscape pages, show the landscape list and show a trial-expired dialog.
 * Confirming the dialog dismisses it, resets the fragment and shows the list with an
 * ActivityResultHandler. When a result comes back, that handler refreshes the fragment's list. The
 * nested classes with empty bodies fill listener slots that need an object.
 */
package app.landscape.ui

import dialog.DialogBuilder
import android.content.Intent
import android.os.Bundle
import app.guide.GuideOptions
import i18n.Strings
import java.util.Random
import debug.DebugFlags
import runtime.MpRunnable
import engine.Engine
import intent.IntentListener
import settings.FeatureUtils
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection

class LandscapeMenuController(private val fragment: MainFragment) {
    private val random = Random()

    private fun openVillage() {
        mainActivity.openApp("com.yowindow.village", false)
    }

    fun onStop() {

    }

    /**
     * Read from the fragment on every access rather than cached.
     */
    private val mainActivity: LandscapeActivity
        get() = fragment.app

    /**
     * The dialog is shown only when DebugFlags.isDebug is set.
     */
    fun checkTrialPeriod() {
        if (DebugFlags.isDebug) {
            val activity = mainActivity
            activity.lifecycleCallbacks.addOnStop(EmptyRunnable())
            showTrialExpiredDialog()
        }
    }

    private fun showTrialExpiredDialog() {
        // checkNotNull throws IllegalStateException when the resolved home landscape has no entry
        // in the collection.
        val home = checkNotNull(LandscapeInfoCollection.get(Engine.getInstance().landscapeManager().resolveLandscapeId("#home")))
        val activity = fragment.requireActivity()
        val message = Strings.get("Landscape trial period is over")
        val builder = DialogBuilder(activity, message, null, 1)
        builder.isCancelable = true
        val button1 = Strings.get("Unlock landscape")
        builder.setPositiveText(button1)
        val activity2 = mainActivity as LandscapeActivity
        builder.show()
        builder.setIconRes(Strings.icon(3))
        // Button id 6 opens the other app and skips the reset. Otherwise a checked box restarts
        // the home trial: the timestamp goes to 0, the counter to 3, and apply saves both.
        builder.setResultListener { result ->
            if (result.buttonId == 6) {
                openVillage()
                return@setResultListener
            }
            if (result.checked) {
                home.trialTimestamp = 0L
                home.trialDaysCounter = 3
                home.apply()
            }
        }
        builder.setCancelableOnTouch(false)
        // With auto-dismiss off, the confirm handler must dismiss the dialog itself.
        builder.setAutoDismiss(false)
        builder.setListMode(true)
        builder.setListTitle(Strings.get("Select a landscape"))
        // Order matters here: the app is opened and the dialog dismissed before the fragment is
        // reset and the list is shown over it.
        builder.setOnConfirm {
            openVillage()
            builder.dialog().dismiss()
            fragment.reset()
            fragment.landscapeList.show(null, ActivityResultHandler(this))
        }
        builder.setOnCancel { noOp() }
        builder.setOnDismiss(NoOpAction())
    }

    private fun noOp() {
    }

    /**
     * Sets a persistent feature flag.
     */
    fun markUpgraded() {
        FeatureUtils.setBoolean("upgraded_to_2_29_10", true)
    }

    /**
     * Starts the guide with the welcome, tips and autoplay all enabled.
     */
    fun startGuide() {
        val guideController = fragment.guideController
        val guideOptions = GuideOptions(guideController)
        guideOptions.showWelcome = true
        guideOptions.showTips = true
        guideOptions.autoPlay = true
        guideController.start(guideOptions)
    }

    fun openAmericanaLandscape() {
        fragment.browser.open("http://landscape.example/l/americana#commento-c5d558bd51e139009346a83dca6390689ffbdf1d768d51d4771a63afd2b6b9e0")
    }

    /**
     * The bundle asks the list to scroll to one landscape and center it. The null listener means
     * no refresh follows.
     */
    fun openLandscapeScrolling() {
        val bundle = Bundle()
        bundle.putString("extra_scroll_to_landscape", "http://landscape.example/l/2866")
        bundle.putBoolean("extra_scroll_to_middle", true)
        fragment.reset()
        fragment.landscapeList.show(bundle, null)
    }

    /**
     * Refreshes the fragment's landscape list whenever the opened list reports a result, whatever
     * the Intent holds.
     */
    internal class ActivityResultHandler(private val controller: LandscapeMenuController) : IntentListener() {
        override fun onResult(intent: Intent?) {
            controller.fragment.refreshList()
        }
    }

    internal class NoOpAction: () -> Unit {
        override fun invoke()  {
        }
    }

    internal class EmptyRunnable : MpRunnable {
        override fun run() {

        }
    }

}
