/*
 * Coroutine exception handler that prints the failure, clears the submitting flag and sets the
 * sending flag to true. It then reports LoadState2.ERROR to the send-result callback and shows a
 * translated error result.
 */
package comments

import app.data.result.LoadState2
import app.data.result.PermissionDialogResult
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class LoadMoreErrorHandler(
  private val viewModel: CommentsViewModel,
) : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
  override fun handleException(
    context: CoroutineContext,
    exception: Throwable,
  ) {
    exception.printStackTrace()
    viewModel.isSubmittingSignal.value = false
    viewModel.isSendingSignal.value = true
    // Each optional callback runs only when set: the send result first, then the error result.
    viewModel.onSendResult?.invoke(LoadState2.ERROR)
    viewModel.onBanResult?.invoke(PermissionDialogResult(app.locale.Localizer.translate("Error"), false))
  }
}
