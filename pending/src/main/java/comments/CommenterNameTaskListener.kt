package comments

import app.data.result.PermissionDialogResult
import rs.lib.mp.event.Event
import rs.lib.mp.task.Task

/**
 * A failed task or missing profile logs the user out and resets the repository.
 */
class CommenterNameTaskListener(
  private val task: Task,
  private val viewModel: CommentsViewModel,
) : Function1<Event, Unit> {
  override fun invoke(it: Event) {
      val ok = task.isSuccess()
      if (ok && viewModel.repositoryAccess.cachedCommenterInfo != null) {
        val name =
          viewModel.repositoryAccess.cachedCommenterName ?: ""
        val nameFromProfile =
          viewModel.repositoryAccess.cachedCommenterInfo?.name ?: ""
        // Throws when onTextUpdated is unset, so the safe call below always runs.
        checkNotNull(viewModel.onTextUpdated)
        viewModel.onTextUpdated?.invoke(
          if (nameFromProfile.isNotEmpty() && nameFromProfile != "anonymous") {
            nameFromProfile
          } else {
            name
          }
        )
      } else {
        viewModel.isSubmittingSignal.value = false
        viewModel.onMessage?.invoke(PermissionDialogResult(app.locale.Localizer.translate("Error"), false))
        viewModel.isLoggedInSignal.value = false
        viewModel.repositoryAccess.reset()
      }
  }
}
