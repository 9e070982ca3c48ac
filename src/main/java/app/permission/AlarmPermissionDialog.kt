package app.permission

import android.content.Context
import androidx.appcompat.app.AlertDialog
import app.locale.Localizer

/**
 * Asks for the exact-alarm permission that the alarm clock needs; Allow runs the given action
 * (which opens the system's setting).
 */
object AlarmPermissionDialog {
    @JvmStatic
    fun buildDialog(context: Context, onAllow: () -> Unit): AlertDialog {
        return AlertDialog.Builder(context)
            .setTitle(Localizer.get("Alarm Clock"))
            .setMessage(Localizer.get("Allow the alarm clock to ring on time"))
            .setPositiveButton(Localizer.get("Allow")) { _, _ -> onAllow() }
            .setNegativeButton(Localizer.get("Cancel"), null)
            .create()
    }
}
