/*
 * Suspending lambda that asks the repository to block the author of the parent entry, by commenter
 * hex, and returns its Boolean result.
 */
package comments

class BlockUserResultCoroutine(
  private val viewModel: CommentsViewModel,
  private val parent: LogEntry,
) : suspend () -> Boolean {
  override suspend fun invoke(): Boolean = viewModel.repositoryAccess.requestBlock(parent.author.getCommenterHex())
}
