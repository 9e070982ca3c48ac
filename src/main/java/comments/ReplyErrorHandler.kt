/*
 * Coroutine exception handler for a reply. It prints the failure, clears the submitting and
 * logged-in flags, signs out of the repository, then shows a translated error result.
 */
package comments

import app.data.result.PermissionDialogResult
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class ReplyErrorHandler(
  private val viewModel: CommentsViewModel,
) : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
  override fun handleException(
    context: CoroutineContext,
    exception: Throwable,
  ) {
    exception.printStackTrace()
    viewModel.isSubmittingSignal.value = false
    viewModel.isLoggedInSignal.value = false
    // The sign-out happens before the error result is shown, the same order
    // LoadCommenterErrorHandler uses.
    viewModel.repositoryAccess.signOut()
    viewModel.onBanResult?.invoke(PermissionDialogResult(app.locale.Localizer.translate("Error"), false))
  }
}
