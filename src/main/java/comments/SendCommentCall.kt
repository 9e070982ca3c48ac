/*
 * Wraps one comment send as a suspend function of a scope, delegating to the view model's
 * repository with its token and text.
 */
package comments

import kotlinx.coroutines.CoroutineScope

class SendCommentCall(
    private val viewModel: CommentsViewModel,
    private val text: String
) : suspend (CoroutineScope) -> LogEntry? {
    override suspend fun invoke(scope: CoroutineScope): LogEntry? {
        return viewModel.repositoryAccess.sendComment(viewModel.tokenAccess, this.text)
    }
}
