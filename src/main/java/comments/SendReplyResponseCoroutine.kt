/*
 * Suspending lambda that sends the text as a comment under the parent's label, using the view
 * model's token. It returns the repository's LogEntry or null.
 */
package comments

class SendReplyResponseCoroutine(
  private val viewModel: CommentsViewModel,
  private val text: String,
  private val parent: LogEntry,
) : suspend () -> LogEntry? {
  override suspend fun invoke(): LogEntry? = viewModel.repositoryAccess.sendComment(viewModel.tokenAccess, text, parent.label)
}
