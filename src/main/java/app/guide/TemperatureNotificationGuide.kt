/*
 * Shows an alert saying that the status-bar temperature has gone because notifications are off.
 * The alert has a button toward notification settings and a "Remind Me Later" checkbox. On
 * dismissal it stores the next offer count for "temperatureNotificationMissing", rescheduled when
 * the box is checked and set to -1 when it is not, and then runs the caller's callback.
 * StartupGuideController reads that count, together with isNotificationGuideAvailable, to decide
 * when to launch the guide again. The builder is public, so other code can show the same alert
 * with its own dismissal callback.
 */
package app.guide

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import app.display.DisplayUtils2
import app.landscape.organizer2.BaseHostController
import app.locale.Localizer
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions
import yo.wallpaper2.FeatureFlags
import tutorial.AbstractGuide

/**
 * Guide asking user to enable notifications in order to enable temperature notification.
 */
class TemperatureNotificationGuide(host: StartupGuideController) : AbstractGuide(host) {
    override fun onLaunch() {
        showTemperatureDialog()
    }

    private fun showTemperatureDialog() {
        val controller = this.controller.win as BaseHostController
        val context = controller.context
        // Passing finish as the callback means the guide ends only when the dialog is dismissed,
        // by any route.
        val dialog = createDialogBuilder(context) { finish() }.create()
        dialog.show()
    }

    companion object {

        private fun handleSettingsClick(context: Context, di: DialogInterface, i: Int) {
            val areEnabled: Boolean = DisplayUtils2.areNotificationsEnabled(context)
            val hasFlag: Boolean = DisplayUtils2.hasFlag(context, "prima")
            // If notifications are disabled, the settings screen opens. If they are enabled but
            // the "prima" flag is unset, only the flag is set. If both hold, the settings screen
            // opens.
            when {
                !areEnabled -> DisplayUtils2.openNotificationSettings(context)
                !hasFlag -> DisplayUtils2.setFlag(context, "prima")
                else -> DisplayUtils2.openNotificationSettings(context)
            }
        }

        private fun handleDismiss(checkBox: CheckBox, dismissed: () -> Unit, di: DialogInterface) {
            if (checkBox.isChecked) {
                // A checked box reschedules the offer with 2. An unchecked box stores -1, which
                // showCustomGuide treats as never offering it again.
                GeneralOptions.scheduleNextLaunchOffer("temperatureNotificationMissing", 2)
            } else {
                GeneralOptions.setNextOfferLaunchCount("temperatureNotificationMissing", -1L)
            }
            // The callback runs after the choice is written, so a finished guide always leaves the
            // option saved.
            dismissed.invoke()
        }

        /**
         * An alert that asks the user to enable notification permission in System.
         */
        fun createDialogBuilder(context: Context, dismissed: () -> Unit): AlertDialog.Builder  {
            val view = View.inflate(context, R.layout.alert_check_box, null)
            val checkBox = view.requireViewById<CheckBox>(R.id.alert_checkbox)
            checkBox.setChecked(true)
            checkBox.text = Localizer.localize("Remind Me Later")
            val title = Localizer.localize("Temperature is gone from the status bar.")
            val builder = AlertDialog.Builder(context)
            builder.setMessage(Localizer.localize("Cause: notifications were disabled for YoWindow.") +
                    "\n                    \n" +
                    Localizer.localize("Enable notifications to display the temperature."))
                .setView(view)
                .setCancelable(true)
                .setTitle(title)
                .setIcon(R.drawable.ic_yowindow_circle_icon)
                .setPositiveButton(Localizer.format("Open {0}",
                    Localizer.localize("Notification Settings"))) { di, i -> handleSettingsClick(context, di, i) }
                .setOnDismissListener { di -> handleDismiss(checkBox, dismissed, di) }
            return builder
        }

        fun isNotificationGuideAvailable(): Boolean {
            // The guide is available only when all three conditions hold.
            return FeatureFlags.isNotificationsSupported() && FeatureFlags.isTemperatureGuideEnabled() && YoModel.areNotificationsAvailable
        }
    }
}
