/*
 * Handles failures of coroutines it is attached to by printing the stack trace, then turning
 * loading off and reporting a null token through the sign-in view model's callbacks.
 */
package comments

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class SignInExceptionHandler(private val viewModel: SignInViewModel) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
        viewModel.onLoadingChanged?.invoke(false)
        viewModel.onTokenReceived?.invoke(null)
    }
}
