/*
 * Coroutine exception handler for comment sending. It prints the failure, reports LoadState2.ERROR
 * to the send-failed callback, then shows a translated error result.
 */
package comments

import app.data.result.LoadState2
import app.data.result.PermissionDialogResult
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class CommentsErrorHandler(
  private val viewModel: CommentsViewModel,
) : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
  override fun handleException(
    context: CoroutineContext,
    exception: Throwable,
  ) {
    exception.printStackTrace()
    // Each callback is optional and skipped when null. Unlike other handlers here, this one resets
    // no signals.
    viewModel.onSendFailed?.invoke(LoadState2.ERROR)
    viewModel.onBanResult?.invoke(PermissionDialogResult(app.locale.Localizer.translate("Error"), false))
  }
}
