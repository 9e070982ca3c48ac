/*
 * Builds a one-button alert telling the user that the installed app cannot run on this device. The
 * button opens the store product page through the link opener. Any dismissal of the dialog
 * finishes the host activity.
 */
package app.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import app.locale.Localizer
import web.LinkOpener
import yo.lib.mp.model.StoreUtil

object IncompatibleDialogs {
    @JvmStatic
    fun createIncompatibleDialog(activity: Activity, debugMark: String): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        val title = ":( $debugMark"
        builder.setMessage(Localizer.get("This version of the app is not compatible with your device.")
                + " " + Localizer.get("Please, install YoWindow from Google Play."))
        builder.setTitle(title)
            .setPositiveButton(
                Localizer.get("Open Google Play")
            ) { dialog, id -> onOpenStoreClicked(activity, dialog, id) }
        val dlg = builder.create()
        // The positive button also closes the dialog, so choosing the store still ends the
        // activity right after the link opens.
        dlg.setOnDismissListener { dialog -> onIncompatibleDismissed(activity, dialog) }
        return dlg
    }

    private fun onOpenStoreClicked(activity: Activity, dialog: DialogInterface, id: Int) {
        val playUrl = StoreUtil.productPageUrl
        val uri = Uri.parse(playUrl)
        LinkOpener.open(activity, uri)
    }

    private fun onIncompatibleDismissed(activity: Activity, dialog: DialogInterface) {
        activity.finish()
    }
}
