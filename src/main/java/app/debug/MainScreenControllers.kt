package app.debug

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import yo.lib.mp.model.YoModelHelper

/**
 * Shows a notice (a title and a message) over the main screen.
 */
class NoticeController(private val fragment: Fragment) {
    fun showNotice(title: String, message: String) {
        AlertDialog.Builder(fragment.requireContext())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}

/**
 * Closes the main window: its activity finishes.
 */
class WindowController(private val fragment: Fragment) {
    fun close() {
        fragment.requireActivity().finish()
    }
}

/**
 * Opens the app's page in its store.
 */
class StoreController(private val fragment: Fragment) {
    fun show() {
        YoModelHelper.openStoreRatePage(fragment.requireActivity())
    }
}
