/*
 * Walks the user through granting storage access for landscapes. start shows an explanatory dialog
 * unless landscape storage is already initialized, in which case it finishes with OK at once. The
 * dialog's Next button launches the storage access intent through the ActivityResultController
 * with a listener attached. A successful result that carries a URI initializes storage and
 * finishes with OK, while any other result shows the dialog again. Cancelling finishes with
 * CANCELLED, and finish detaches the listener before emitting the outcome on resultEvents.
 */
package permission.ui

import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.menu.ActivityResultController
import app.menu.ActivityResultController.ActivityResult
import app.menu.StorageAccessReason
import appcommon.PhotoFlowRequest
import app.resources.DialogIcons
import app.resources.TextDialogIds
import app.resources.TextDialogLayouts
import app.common.DebugFlags
import app.common.Log2
import app.globals.AppServices
import app.util.ThreadChecks
import app.platform.SceneContext
import rs.lib.mp.event.Signal
import app.locale.Localizer
import app.support.DebugAssert
import rs.lib.mp.event.EventListener
import java.lang.ref.WeakReference

class StoragePermissionWizard(host: Fragment, private val resultController: ActivityResultController) {
    enum class Result(val resultCode: Int) {
        OK(1), CANCELLED(2)
    }

    @JvmField
    val resultEvents = Signal<Result>()

    /**
     * Reported through isShowAgain. It is set false on success and mirrors the Remind Me Later
     * checkbox while the dialog is open.
     */
    var showAgain = true

    /**
     * A weak reference does not keep the fragment alive, and showDialog and
     * openStorageAccessSettings stop once the fragment is gone.
     */
    private val hostRef: WeakReference<Fragment> = WeakReference(host)

    /**
     * A null or unsuccessful result, or a successful one without a data URI, shows the dialog
     * again, so the loop continues until a URI is picked or the user cancels.
     */
    private val listener = EventListener<ActivityResult?> {
        if (it?.succeeded == true) {
            val intent = it.data
            val uri = intent?.data
            if (uri == null) {
                showDialog()
                return@EventListener
            }
            AppServices.landscapeStorage.initializeWithUri(uri.toString())
            showAgain = false
            finish(Result.OK)
        } else {
            showDialog()
        }
    }

    /**
     * Assigned only in showDialog, so calling cancel before any dialog was shown throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var dialog: AlertDialog

    /**
     * Every reason ends with the same next-step request, and MIGRATION also warns that landscapes
     * could be lost.
     */
    private fun buildMessage(mode: StorageAccessReason): StringBuilder {
        val messageBuilder = StringBuilder()
        when (mode) {
            StorageAccessReason.SAVE_LANDSCAPE -> {
                messageBuilder.append(Localizer.localize("YoWindow needs an access to the Storage to save the landscape."))
                messageBuilder.append(" ")
                messageBuilder.append(Localizer.localize("Please grant a permission to access the Storage at the next step."))
            }

            StorageAccessReason.MIGRATION -> {
                messageBuilder.append(Localizer.localize("The landscapes, that you have made, could be lost."))
                messageBuilder.append(" ")
                messageBuilder.append(Localizer.localize("YoWindow needs an access to the Storage to preserve the landscapes."))
                messageBuilder.append(" ")
                messageBuilder.append(Localizer.localize("Please grant a permission to access the Storage at the next step."))
            }

            StorageAccessReason.RESTORATION -> {
                messageBuilder.append(Localizer.localize("YoWindow needs an access to the Storage to restore the landscapes."))
                messageBuilder.append(" ")
                messageBuilder.append(Localizer.localize("Please grant a permission to access the Storage at the next step."))
            }
        }
        return messageBuilder
    }

    private fun finish(result: Result) {
        Log2.i(TAG, "finish: showAgain=$showAgain, result=$result")
        // Detaching first means a later activity result cannot show the dialog again after the
        // outcome is reported.
        resultController.resultEvent.removeListener(listener)
        resultEvents(result)
    }

    private fun openStorageAccessSettings() {
        // The listener is attached once per open and removed when the wizard finishes.
        resultController.resultEvent.removeListener(listener)
        resultController.resultEvent.addListener(listener)
        val intent = SceneContext.storageAccessIntent()
        // The listener is attached before this check, so it stays registered when the host is gone
        // and nothing is launched.
        val requester = hostRef.get() ?: return
        resultController.startFromFragmentDefault(requester, intent)
    }

    private fun showDialog() {
        val title = Localizer.localize("Storage")
        val activity = hostRef.get()?.activity
        DebugAssert.assertNotNull(activity, "Activity null")
        if (activity == null) return
        // mode is lateinit, so start must run before this.
        val messageBuilder = buildMessage(mode)

        // Build the dialog
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(messageBuilder)
        builder.setTitle(title)
        builder.setIcon(DialogIcons.ICON)
        val dialogView = View.inflate(activity, TextDialogLayouts.LAYOUT, null)
        builder.setView(dialogView)
        val checkBox = dialogView.requireViewById<CheckBox>(TextDialogIds.CHECKBOX)
        // Only the migration prompt offers the reminder choice.
        checkBox.visibility = if (mode == StorageAccessReason.MIGRATION) View.VISIBLE else View.GONE
        // When showAgain is already false, the checkbox keeps its layout state and no listener
        // tracks it.
        if (showAgain) {
            checkBox.isChecked = true
            checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
                showAgain = checkBox.isChecked
            }
            checkBox.text = Localizer.localize("Remind Me Later")
        }
        builder.setCancelable(true)
        builder.setPositiveButton(Localizer.localize("Next")) { dialog, id -> openStorageAccessSettings() }
        // Cancelling the dialog, for example with Back, ends the whole wizard through cancel.
        builder.setOnCancelListener { cancel() }
        builder.create().also { dialog = it }
        dialog.show()
    }

    fun cancel() {
        Log2.i(TAG, "cancel")
        dialog.cancel()
        finish(Result.CANCELLED)
    }


    private lateinit var mode: StorageAccessReason

    /**
     * Must run on the UI thread. Uninitialized storage, or the debug skip flag, leads to the
     * dialog; otherwise the wizard ends with OK at once.
     */
    fun start(mode: StorageAccessReason) {
        ThreadChecks.assertUiThread()
        this.mode = mode
        Log2.i(TAG, "start: mode=$mode")
        val storage = AppServices.landscapeStorage
        if (DebugFlags.skipStorageCheck || !storage.isInitialized) {
            showDialog()
            return
        }
        Log2.i(TAG, "start: permissions already available")
        showAgain = false
        finish(Result.OK)
    }

    /**
     * Takes the reason from the photo-flow request.
     */
    fun start(request: PhotoFlowRequest) = start(request.reason)

    fun isShowAgain(): Boolean {
        return showAgain
    }

    companion object {
        private const val TAG = "StoragePermissionWizard"
    }
}
