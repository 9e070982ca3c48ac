/*
 * Prints an uncaught coroutine failure and sets the view model's comments value to null. Its body
 * matches ClearCommentsErrorHandler and ResetErrorHandler line for line.
 */
package comments

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class ClearErrorHandler(
  private val viewModel: CommentsViewModel,
) : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
  override fun handleException(
    context: CoroutineContext,
    exception: Throwable,
  ) {
    exception.printStackTrace()
    viewModel.comments.value = null
  }
}
