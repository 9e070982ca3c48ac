package dialogs

import android.app.Activity
import android.app.AlertDialog
import app.locale.Localizer
import navigation.ActivityHelper

/**
 * The offer of the full version for a locked feature: a dialog with the title, the text and a
 * button that opens the purchase screen. eventId names where the offer came from (-1: none).
 */
class FullVersionDialog(private val activity: Activity, private val eventId: Int) {
    private var dismissListener: (() -> Unit)? = null

    fun build(title: String, text: String, buttonLabel: String): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
        builder.setMessage(text)
        builder.setPositiveButton(buttonLabel) { _, _ ->
            ActivityHelper.buyFullVersion(activity)
            dismissListener?.invoke()
        }
        builder.setNegativeButton(Localizer.translate("Cancel")) { dialog, _ -> dialog.cancel() }
        return builder.create()
    }

    /** Called when the offer is left for the purchase screen. */
    fun setDismissListener(listener: () -> Unit) {
        dismissListener = listener
    }
}
