package dialogs

import android.app.Activity
import android.app.AlertDialog
import android.graphics.drawable.Drawable
import android.widget.ImageView
import app.locale.Localizer
import navigation.ActivityHelper

/**
 * The offer of the full version with a picture: a dialog with the title, the text, the image (if
 * any) and a button that opens the purchase screen. eventId names where the offer came from (-1:
 * none). The action runs after the button, the close callback once the dialog is gone.
 */
class ImageDialogBuilder(private val activity: Activity, private val eventId: Int) {
    private var onAction: (() -> Unit)? = null
    private var onClose: (() -> Unit)? = null

    fun setOnAction(f: () -> Unit) {
        onAction = f
    }

    fun setOnClose(f: () -> Unit) {
        onClose = f
    }

    fun build(title: String, text: String, buttonLabel: String, image: Drawable?): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
        builder.setMessage(text)
        if (image != null) {
            val view = ImageView(activity)
            view.setImageDrawable(image)
            view.adjustViewBounds = true
            builder.setView(view)
        }
        builder.setPositiveButton(buttonLabel) { _, _ ->
            ActivityHelper.buyFullVersion(activity)
            onAction?.invoke()
        }
        builder.setNegativeButton(Localizer.translate("Cancel")) { dialog, _ -> dialog.cancel() }
        builder.setOnDismissListener { onClose?.invoke() }
        return builder.create()
    }
}
