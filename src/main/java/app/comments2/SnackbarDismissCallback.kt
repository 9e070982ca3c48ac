/*
 * Performs a deferred comment delete when its undo snackbar goes away, unless the fragment's
 * undoPending flag is set.
 */
package app.comments2

import com.google.android.material.snackbar.Snackbar
import comments.LogEntry
import app.log.Logger

class SnackbarDismissCallback(private val position: Int, private val fragment: CommentsFragment, private val comment: LogEntry): Snackbar.Callback() {
    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
        // The dismiss event type is not checked, so timeout, swipe and action dismissals all reach
        // this point; position is only logged.
        Logger.i("CommentsFragment", "snackbar: dismissed, pos=$position, cancelled=${fragment.undoPending}")
        if (!fragment.undoPending) {
            fragment.viewModel.deleteComment(comment)
        }
    }
}
