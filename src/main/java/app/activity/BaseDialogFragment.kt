/*
 * Base dialog fragment that holds back its real dialog until a host that is a BaseHostActivity
 * reports its async resources ready. Until then onCreateDialog returns the default Dialog from
 * super and onStart dismisses it, so a subclass's createDialog only runs with a ready host. Hosts
 * of any other type count as ready, and a fragment with no activity does not.
 */
package app.activity

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.log.Logger

abstract class BaseDialogFragment : DialogFragment() {

    private val logTag = this.javaClass.simpleName

    private val isHostReady: Boolean
        get() {
            val activity = getActivity() ?: return false
            if (activity is BaseHostActivity<*>) {
                return activity.isAsyncReady
            } else {
                return true
            }
        }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ready = isHostReady
        Logger.info(logTag, "onCreateDialog: ready=$ready")
        if (!ready) {
            return super.onCreateDialog(savedInstanceState)
        }
        return createDialog(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        if (!isHostReady) {
            // Drops the placeholder dialog made while the host was not ready; also closes a real
            // dialog if readiness is lost before start.
            dismiss()
        }
    }

    /**
     * Override this method to provide the dialog.
     */
    protected abstract fun createDialog(savedInstanceState: Bundle?): Dialog
}
