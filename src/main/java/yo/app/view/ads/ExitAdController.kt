package yo.app.view.ads

import android.app.AlertDialog
import app.debug.MainFragment
import app.locale.Localizer

/**
 * The exit confirmation that free users see on back from the main screen. The native ad that the
 * dialog may carry comes from the ad network; without one the dialog only asks.
 */
class ExitAdController(private val fragment: MainFragment) {
    private var dialog: AlertDialog? = null
    private var started = false

    fun start() {
        started = true
    }

    fun openDialog() {
        if (!started || dialog?.isShowing == true) return
        val activity = fragment.requireActivity()
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(Localizer.get("Exit") + "?")
        builder.setPositiveButton(Localizer.get("Yes")) { _, _ -> activity.finish() }
        builder.setNegativeButton(Localizer.get("No"), null)
        builder.setOnDismissListener { dialog = null }
        val d = builder.create()
        dialog = d
        d.show()
    }

    fun dispose() {
        dialog?.dismiss()
        dialog = null
        started = false
    }
}
