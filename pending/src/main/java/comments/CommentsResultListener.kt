package comments

import app.ui.state.CommentsResult
import rs.lib.mp.event.Event

class CommentsResultListener(
  private val result: CommentsResult,
  private val viewModel: CommentsViewModel,
) : Function1<Event, Unit> {
  override fun invoke(it: Event) {
      // The page is kept only when the result succeeded and carries comments; otherwise it becomes
      // null.
      if (result.isSuccess() && result.comments != null) {
        viewModel.commentsPageAccess = checkNotNull(result.comments)
      } else {
        viewModel.commentsPageAccess = null
      }
  }
}
