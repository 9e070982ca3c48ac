/*
 * Suspending lambda that loads the current commenter's info from the repository, and returns null
 * when the repository has none.
 */
package comments

import app.comments.CommenterInfo

class CommenterInfoCoroutine(
  private val viewModel: CommentsViewModel,
) : suspend () -> CommenterInfo? {
  override suspend fun invoke(): CommenterInfo? = viewModel.repositoryAccess.loadCommenterInfo()
}
