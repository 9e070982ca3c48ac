/*
 * Shows a plain alert saying notifications were not allowed, with a single localized button that
 * opens the app's page in system settings through DisplayUtils2.
 */
package app.dialogs

import android.app.Activity
import android.app.AlertDialog
import app.locale.Localizer
import app.display.DisplayUtils2

class NotificationPermissionDialog(private val activity: Activity) {
    fun showNotificationDialog() {
        val builder = AlertDialog.Builder(activity)
        val message = Localizer.localize("YoWindow was not allowed to post notifications.") + " " + Localizer.localize("Enable notifications in YoWindow system settings.")
        builder.setMessage(message)
        builder.setPositiveButton(Localizer.format("Open {0}", Localizer.appName())) {
                _, _ ->
            DisplayUtils2.openAppSettings(activity)
        }
        builder.create().show()
    }
}
