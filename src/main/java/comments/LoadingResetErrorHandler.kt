/*
 * Coroutine exception handler that prints the failure and clears the submitting and logged-in
 * flags. It does not sign out and calls no result callback.
 */
package comments

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class LoadingResetErrorHandler(
  private val viewModel: CommentsViewModel,
) : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
  override fun handleException(
    context: CoroutineContext,
    exception: Throwable,
  ) {
    exception.printStackTrace()
    viewModel.isSubmittingSignal.value = false
    viewModel.isLoggedInSignal.value = false
  }
}
