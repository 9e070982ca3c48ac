/*
 * Suspending lambda that asks the repository for comments under the parent's label, passing the
 * repository's post name and the view model's token. It returns the list or null.
 */
package comments

class LoadMoreResponseCoroutine(
  private val viewModel: CommentsViewModel,
  private val parent: LogEntry,
) : suspend () -> List<LogEntry>? {
  override suspend fun invoke(): List<LogEntry>? = viewModel.repositoryAccess.requestCommentsByHex(viewModel.repositoryAccess.postName, viewModel.tokenAccess, parent.label)
}
