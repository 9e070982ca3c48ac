/*
 * Builds an alert asking the user to remove the free edition when both editions are installed. Its
 * only button starts the system uninstall screen for that package and finishes the calling
 * activity.
 */
package app.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import app.locale.Localizer

object UninstallDialogs {
    @JvmStatic
    fun createUninstallDialog(activity: Activity): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        val title = Localizer.get("Uninstall \"YoWindow Free\"")
        // trimIndent drops the leading and trailing blank lines and the shared indentation,
        // leaving the two localized sentences on separate lines.
        builder.setMessage(
            ("\n" +
                    "               " + Localizer.get("You have both Full and Free editions of YoWindow installed.") + "\n" +
                    "               " + Localizer.get("Please, uninstall YoWindow Free, to avoid the confusion.") + "\n" +
                    "               ").trimIndent()
        )
            .setCancelable(false).setTitle(title)
            .setPositiveButton(
                Localizer.get("Uninstall \"YoWindow Free\"")
            ) { dialog: DialogInterface, id: Int ->
                onUninstallConfirmed(
                    activity,
                    dialog,
                    id
                )
            }
        return builder.create()
    }

    private fun onUninstallConfirmed(activity: Activity, dialog: DialogInterface, id: Int) {
        activity.startActivity(Intent(Intent.ACTION_DELETE, Uri.fromParts("package", "yo.app.free", null)))
        activity.finish()
    }
}
