/*
 * Listener run when a comments task finishes. It copies the task's comment list into the view
 * model, or sets null when the task failed or produced no list.
 */
package comments

import app.comments.repo.CommentRepository
import rs.lib.mp.event.Event

class CommentsResultListener(
  private val result: CommentRepository.CommentsTask,
  private val viewModel: CommentsViewModel,
) : Function1<Event, Unit> {
  override fun invoke(it: Event) {
      if (result.isSuccess && result.comments != null) {
        // checkNotNull gives the non-null type that the earlier check on another object's property
        // does not carry over.
        viewModel.comments.value = checkNotNull(result.comments)
      } else {
        viewModel.comments.value = null
      }
  }
}
