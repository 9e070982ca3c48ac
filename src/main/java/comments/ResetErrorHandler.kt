package comments

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Coroutine exception handler that prints the failure and sets the view model's comments value to
 * null. Any list shown before is cleared.
 */
class ResetErrorHandler(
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
