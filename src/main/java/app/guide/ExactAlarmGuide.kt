/*
 * Asks for the exact-alarm permission at startup when the app cannot schedule exact alarms yet.
 * launch shows the dialog only when the permission is missing. Dismissing the dialog finishes the
 * guide, and onDispose closes a dialog that is still on screen and drops the reference.
 */
package app.guide

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import app.display.DisplayUtils
import app.landscape.organizer2.BaseHostController
import app.permission.AlarmPermissionDialog
import tutorial.AbstractGuide

class ExactAlarmGuide(controller: StartupGuideController): AbstractGuide(controller) {
    init {
        instant = true
    }

    private var dialog: AlertDialog? = null

    @SuppressLint("InlinedApi")
    private fun showPermissionDialog() {
        val win = host.win as BaseHostController
        val context = win.fragment.requireActivity()
        val dialog = AlarmPermissionDialog.buildDialog(context) {
            // ACTION_REQUEST_SCHEDULE_EXACT_ALARM exists only from Android S; below that, check
            // throws IllegalStateException.
            check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            context.startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM))
        }
        dialog.setOnDismissListener {  finish() }
        this.dialog = dialog
        dialog.show()
    }

    override fun launch() {
        val win = host.win as BaseHostController
        if (DisplayUtils.canScheduleExactAlarms(win.context)) return
        showPermissionDialog()
    }

    override fun onDispose() {
        dialog?.let{
            it.dismiss()
            dialog = null
        }
    }
}
