/*
 * Coroutine exception handler that only prints the failure and shows a translated error result. It
 * leaves the submitting, logged-in and comments state untouched.
 */
package comments

import app.data.result.PermissionDialogResult
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class ErrorOnlyHandler(
  private val viewModel: CommentsViewModel,
) : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
  override fun handleException(
    context: CoroutineContext,
    exception: Throwable,
  ) {
    exception.printStackTrace()
    // The result pairs the translated "Error" text with false, and it is skipped when no
    // ban-result callback is set.
    viewModel.onBanResult?.invoke(PermissionDialogResult(app.locale.Localizer.translate("Error"), false))
  }
}
