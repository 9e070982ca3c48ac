/*
 * Listener run when a commenter task finishes. On success with commenter info loaded, it passes a
 * name taken from getName(), or "" if that is null, to the text-update callback. Otherwise it ends
 * the submission, reports an error and signs out.
 */
package comments

import app.data.result.PermissionDialogResult
import rs.lib.mp.event.Event
import rs.lib.mp.task.Task

class CommenterNameTaskListener(
  private val task: Task,
  private val viewModel: CommentsViewModel,
) : Function1<Event, Unit> {
  override fun invoke(it: Event) {
      val ok = task.isSuccess
      // Both a successful task and non-null commenter info are needed; if either is missing,
      // control goes to the sign-out branch.
      if (ok && viewModel.repositoryAccess.commenterInfo != null) {
        val name =
          viewModel.repositoryAccess.commenterInfo?.getName() ?: ""
        val nameFromProfile =
          viewModel.repositoryAccess.commenterInfo?.getName() ?: ""
        // Throws IllegalStateException if onTextUpdated is unset, so callers must register it
        // before the task completes.
        checkNotNull(viewModel.onTextUpdated)
        viewModel.onTextUpdated?.invoke(
          if (nameFromProfile.isNotEmpty() && nameFromProfile != "anonymous") {
            nameFromProfile
          } else {
            name
          }
        )
      } else {
        // The failure path clears the submitting flag, shows the translated error, clears the
        // logged-in flag and signs out, in that order.
        viewModel.isSubmittingSignal.value = false
        viewModel.onBanResult?.invoke(PermissionDialogResult(app.locale.Localizer.translate("Error"), false))
        viewModel.isLoggedInSignal.value = false
        viewModel.repositoryAccess.signOut()
      }
  }
}
