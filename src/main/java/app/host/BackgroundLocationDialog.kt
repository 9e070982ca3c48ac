/*
 * show() builds the dialog from the message and dismissible values set before it. Allow hands off
 * to requestPermission(), which waits for the system's answer, while Cancel and the back key both
 * cancel the dialog. Each of these outcomes ends in finish(), which stores the result and the
 * box's state and fires both signals. dismiss() closes the dialog without reaching finish().
 */
package app.host

import android.app.AlertDialog
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.widget.CheckBox
import android.widget.TextView
import app.locale.Localizer
import app.menu.PermissionCallback
import permission.ui.PermissionUiController
import rs.lib.mp.event.Signal
import yo.app.R

/**
 * Tells why the widgets and the wallpaper need the location all the time and, on "Allow", asks for
 * the background location permission with the given request code. The result is RESULT_GRANTED or
 * RESULT_DENIED after the system request, RESULT_CANCELLED when the user closes the dialog
 * instead; resultEvent follows, then dismissEvent. The "Don't show again" box is kept in
 * shouldShow.
 */
class BackgroundLocationDialog(
    private val permissionController: PermissionUiController,
    private val requestCode: Int
) {
    @JvmField
    val resultEvent = Signal<Any?>()

    @JvmField
    val dismissEvent = Signal<Any>()

    var shouldShow = true
        private set

    private var message = ""
    private var dismissible = true
    /**
     * Until an outcome arrives, getResult() reads RESULT_CANCELLED.
     */
    private var result = RESULT_CANCELLED
    private var dialog: AlertDialog? = null
    private var checkBox: CheckBox? = null

    fun setMessage(text: String) {
        message = text
    }

    fun setDismissible(value: Boolean) {
        dismissible = value
    }

    fun getResult(): Int = result

    fun show() {
        val activity = permissionController.getActivity()
        val view = LayoutInflater.from(activity).inflate(R.layout.alert_check_box, null)
        val box = view.requireViewById<CheckBox>(R.id.alert_checkbox)
        box.text = Localizer.get("Don't show again")
        // When the dialog is not dismissible, the box is hidden and the user cannot tick it.
        box.visibility = if (dismissible) android.view.View.VISIBLE else android.view.View.GONE
        checkBox = box
        val builder = AlertDialog.Builder(activity)
            .setMessage(message)
            .setView(view)
            .setCancelable(true)
            .setPositiveButton(Localizer.get("Allow")) { _, _ -> requestPermission() }
            .setNegativeButton(Localizer.get("Cancel")) { d, _ -> d.cancel() }
            .setOnCancelListener { finish(RESULT_CANCELLED) }
        dialog = builder.show()
    }

    fun dismiss() {
        // A second call, or a call after an outcome has cleared the field, does nothing.
        val d = dialog ?: return
        dialog = null
        // The cancel listener is taken off first, so closing the dialog from code sends no result
        // and fires neither signal.
        d.setOnCancelListener(null)
        d.dismiss()
    }

    private fun requestPermission() {
        // The box is read as Allow is tapped; finish() reads it again when the system answers.
        shouldShow = checkBox?.isChecked != true
        // Tapping a button closes an AlertDialog by itself, so the reference is dropped and a
        // later dismiss() does nothing.
        dialog = null
        permissionController.requestPermissionsWithCallback(
            requestCode,
            arrayOf(BACKGROUND_LOCATION),
            object : PermissionCallback {
                override fun onPermissionResult(grantResults: IntArray) {
                    // An empty result array counts as denied.
                    val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    finish(if (granted) RESULT_GRANTED else RESULT_DENIED)
                }
            }
        )
    }

    private fun finish(value: Int) {
        checkBox?.let { shouldShow = !it.isChecked }
        dialog = null
        result = value
        // resultEvent fires first so its listeners can read getResult(); dismissEvent then carries
        // this dialog.
        resultEvent.dispatch(null)
        dismissEvent.dispatch(this)
    }

    companion object {
        const val RESULT_GRANTED = 1
        const val RESULT_DENIED = 2
        const val RESULT_CANCELLED = 3

        private const val BACKGROUND_LOCATION = "android.permission.ACCESS_BACKGROUND_LOCATION"
    }
}
