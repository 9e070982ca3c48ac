/*
 * Shows a reminder dialog when the guide launches, explaining that notifications are needed for
 * the status-bar temperature. If the user confirms, it records that the permission was requested
 * and asks for POST_NOTIFICATIONS through the main fragment's permission UI controller. If the
 * dialog is dismissed without confirming, the guide finishes at once. The permission callback
 * tells the host's notification service that the state changed, creates a
 * NotificationPermissionDialog on denial, and always finishes the guide. The dialog reference is
 * kept only so onDispose can close a reminder that is still open.
 */
package app.guide

import android.content.Context
import android.content.pm.PackageManager
import android.text.SpannableStringBuilder
import app.common.Log2
import app.dialogs.NotificationPermissionDialog
import app.dialogs.TopImageDialog
import app.host.YoHost
import app.locale.Localizer
import app.menu.PermissionCallback
import tutorial.AbstractGuide
import yo.app.R
import yo.lib.mp.model.options.GeneralOptions

class NotificationPermissionGuide(controller: StartupGuideController) : AbstractGuide(controller) {
    /**
     * Null until onLaunch runs; read only by onDispose.
     */
    private var dialog: NotificationReminderDialog? = null
    init {
        launchOnStart = true
    }

    private val permissionCallback = object : PermissionCallback {
        override fun onPermissionResult(grantResults: IntArray) {
            // An empty result array carries no decision, so the guide ends without telling the
            // notification service anything.
            if (grantResults.isEmpty()) {
                finish()
                return
            }
            // A single permission is requested, so only the first entry matters.
            val resultCode = grantResults[0]
            Log2.debug("onPostNotificationPermissionCallback(), resultCode=$resultCode")
            YoHost.instance.notificationService?.onPermissionChanged()
            if (resultCode == PackageManager.PERMISSION_DENIED) {
                // On denial a NotificationPermissionDialog is built on the activity, and then the
                // guide finishes as it does on a grant.
                openAppSettings()
            }
            finish()
        }
    }

    private fun openAppSettings() {
        val activity = (controller as StartupGuideController).mainFragment.requireActivity()
        NotificationPermissionDialog(activity)
    }

    private class NotificationReminderDialog(context: Context, private val guide: NotificationPermissionGuide) : TopImageDialog(context) {
        init {
            title = Localizer.localize("Temperature in Status Bar")

            val description = SpannableStringBuilder()
            description.append(Localizer.localize("Allow YoWindow to show notifications"))
            this.description = description
            setSummary(Localizer.localize("Required to display the current temperature in the Status Bar"))
            buttonText = Localizer.localize("Next")
            setImageRes(R.drawable.temperature_status)
        }

        override fun onDismiss() {
            super.onDismiss()
            Log2.debug("doDialogDismiss(), isSeen=$isSeen, isActionSelected=$isConfirmed")
            // When confirmed, the guide stays active until the permission callback finishes it;
            // any other dismissal ends the guide here.
            if (isConfirmed) {
                guide.requestNotificationPermission()
            } else {
                guide.finish()
            }
        }
    }

    override fun onLaunch() {
        val context = (controller as StartupGuideController).mainFragment.requireContext()
        val dialog = NotificationReminderDialog(context, this)
        dialog.show()
        this.dialog = dialog
    }

    fun requestNotificationPermission() {
        // The flag is set before the request, so StartupGuideController's notification checks skip
        // this guide on later launches even if no result ever arrives.
        GeneralOptions.isNotificationPermissionRequested = true
        (controller as StartupGuideController).mainFragment.permissionUiController.requestPermissionsWithCallback(1, arrayOf("android.permission.POST_NOTIFICATIONS"), permissionCallback)
    }

    override fun onDispose() {
        // Does nothing if onLaunch never ran.
        dialog?.dismissSilently()
    }
}
