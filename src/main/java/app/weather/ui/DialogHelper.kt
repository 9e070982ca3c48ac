/*
 * Builds and shows alert dialogs for an Activity and routes each button press or cancellation to a
 * callback supplied by the caller. Button labels go through Localizer, except the literal OK. Each
 * method creates its dialog and shows it at once, returning nothing.
 */
package app.weather.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import dialogs.FullVersionDialog
import app.locale.Localizer
import java.util.Locale

object DialogHelper {
    /**
     * Yes runs agreeCallback and No runs disagreeCallback. Cancelling the dialog without a button
     * runs cancelCallback, so the caller can tell all three outcomes apart.
     */
    fun showConfirmDialog(activity: Activity, question: String?, agreeCallback: () -> Unit, disagreeCallback: () -> Unit, cancelCallback: () -> Unit) {
        val alert = AlertDialog.Builder(activity)
        alert.setMessage(question)
        alert.setPositiveButton(Localizer.translate("Yes")) { dialog: DialogInterface, whichButton: Int -> agreeCallback() }
        alert.setNegativeButton(Localizer.translate("No")) { dialog: DialogInterface, whichButton: Int -> disagreeCallback() }
        alert.setOnCancelListener { cancelCallback() }
        alert.create().show()
    }

    /**
     * Only OK reaches agreeCallback. Cancel just calls dialog.cancel(), and no cancel listener is
     * set, so declining never notifies the caller.
     */
    fun showWarningDialog(activity: Activity, question: String?, agreeCallback: () -> Unit) {
        val warningString: String = Localizer.translate("Warning").uppercase(Locale.getDefault())
        val alert = AlertDialog.Builder(activity)
        alert.setMessage(question)
        alert.setTitle(warningString)
        alert.setPositiveButton("OK") { dialog: DialogInterface, whichButton: Int -> agreeCallback() }
        alert.setNegativeButton(Localizer.translate("Cancel")) { dialog: DialogInterface, whichButton: Int -> dialog.cancel() }
        alert.create().show()
    }

    fun showUnlockDialog(activity: Activity) {
        val dialog = FullVersionDialog(activity, -1)
        val d = dialog.build(Localizer.translate("Get Full Version"), Localizer.translate("All weather stations available in Full Version of YoWindow"), Localizer.translate("Unlock weather station"))
        // The dismiss listener closes the dialog d returned by build, and it is registered before
        // d is shown.
        dialog.setDismissListener { d.dismiss() }
        d.show()
    }
}
