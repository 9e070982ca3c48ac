/*
 * Coroutine exception handler for loading commenter info. It prints the failure, clears the
 * submitting and logged-in flags, signs out of the repository, then shows a translated error
 * result.
 */
package comments

import app.data.result.PermissionDialogResult
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class LoadCommenterErrorHandler(
  private val viewModel: CommentsViewModel,
) : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
  override fun handleException(
    context: CoroutineContext,
    exception: Throwable,
  ) {
    exception.printStackTrace()
    viewModel.isSubmittingSignal.value = false
    viewModel.isLoggedInSignal.value = false
    // This runs the same steps as the failure branch of CommenterNameTaskListener, but shows the
    // error after the sign-out.
    viewModel.repositoryAccess.signOut()
    viewModel.onBanResult?.invoke(PermissionDialogResult(app.locale.Localizer.translate("Error"), false))
  }
}
