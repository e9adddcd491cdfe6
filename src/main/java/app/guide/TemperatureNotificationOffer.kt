/*
 * Guide step that shows a dialog saying the status-bar temperature is gone because notifications
 * are disabled, with a button toward notification settings and a "Remind Me Later" box that starts
 * checked. On dismiss, the box decides the next schedule for "temperatureNotificationMissing",
 * then the dismissed callback runs. show() passes stop() as that callback, so the step stops when
 * the dialog closes. isAvailable reports whether notifications are both supported and enabled.
 */
package app.guide

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import device.MemoryInfo
import i18n.Strings
import settings.FeatureUtils
import settings.NotificationSupport
import settings.FeatureSchedule
import yo.app.R

class TemperatureNotificationOffer(host: GuideController) : GuideStep(host) {

    override fun show() {
        showNotificationDialog()
    }

    private fun showNotificationDialog() {
        val activity = checkNotNull(host.mainFragment.activity)
        val builder = createDialogBuilder(activity) {
            stop()
        }
        val dialog = builder.create()
        dialog.show()
    }

    companion object {
        @JvmStatic
        fun isAvailable(): Boolean {
            if (!checkAvailability()) return false
            return true
        }

        /**
         * Lives in the companion, so it can build the dialog without a step instance.
         */
        fun createDialogBuilder(activity: Activity, dismissed: () -> Unit): AlertDialog.Builder {
            val view = View.inflate(activity, R.layout.alert_check_box, null)
            val checkBox = view.findViewById<CheckBox>(R.id.alert_checkbox)
            checkBox.isChecked = true
            checkBox.text = Strings.get("Remind Me Later")
            val title = Strings.get("Temperature is gone from the status bar.")
            val builder = AlertDialog.Builder(activity)
            builder.setMessage(Strings.get("Cause: notifications were disabled for YoWindow.") + "\n                    \n" + Strings.get("Enable notifications to display the temperature."))
            builder.setTitle(title)
            builder.setIcon(R.drawable.ic_yowindow_circle_icon)
            builder.setCancelable(true)
            builder.setView(view)
            builder.setPositiveButton(Strings.format("Open {0}", Strings.get("Notification Settings"))) {
                dialog, which ->
                val enabled = MemoryInfo.areNotificationsEnabled(activity)
                val shown = MemoryInfo.wasShown(activity, "prima")
                if (!enabled) {
                    MemoryInfo.openSettings(activity)
                }
                else if (!shown) {
                    MemoryInfo.markShown(activity, "prima")
                }
                else {
                    MemoryInfo.openSettings(activity)
                }
            }
            builder.setOnDismissListener {
                if (checkBox.isChecked) {
                    // With the box checked, the next time is now plus the current interval and the
                    // stored interval doubles, e.g. a 1 h interval gives now + 1 h and stores 2 h
                    // for the next round.
                    var time = FeatureUtils.currentTimeMs()
                    var delay = FeatureSchedule.getInterval("temperatureNotificationMissing")
                    FeatureSchedule.setInterval("temperatureNotificationMissing", delay * 2)
                    time += delay
                    FeatureSchedule.setNextTime("temperatureNotificationMissing", time)
                }
                else {
                    // An unchecked box stores -1 as the next time.
                    FeatureSchedule.setNextTime("temperatureNotificationMissing", -1)
                }
                dismissed()
            }
            return builder
        }


        private fun checkAvailability(): Boolean {
            if (!NotificationSupport.isSupported()) return false
            return NotificationSupport.isEnabled()
        }

    }
}
