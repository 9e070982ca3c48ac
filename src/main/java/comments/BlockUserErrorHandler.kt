/*
 * Coroutine exception handler for a block-user request. It prints the failure, clears the
 * submitting flag and reports a failed PermissionDialogResult with translated "Error" text through
 * the ban-result callback. As a context element keyed by CoroutineExceptionHandler, it only sees
 * exceptions that a coroutine does not catch.
 */
package comments

import app.data.result.PermissionDialogResult
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class BlockUserErrorHandler(
  private val viewModel: CommentsViewModel,
) : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
  override fun handleException(
    context: CoroutineContext,
    exception: Throwable,
  ) {
    exception.printStackTrace()
    viewModel.isSubmittingSignal.value = false
    // The ban-result callback is optional; when it is null, the error is only printed.
    viewModel.onBanResult?.invoke(PermissionDialogResult(app.locale.Localizer.translate("Error"), false))
  }
}
