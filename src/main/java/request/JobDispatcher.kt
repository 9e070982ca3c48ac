/*
 * Runs fire-and-forget jobs on a coroutine scope backed by Dispatchers.Default, with a handler
 * that prints the stack trace of any exception a job throws.
 */
package request

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class JobDispatcher {
    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * This element is registered under CoroutineExceptionHandler's own key, so launch uses it as
     * the coroutine's exception handler.
     */
    private val errorHandler = JobErrorHandler(CoroutineExceptionHandler)

    fun launch(job: () -> Unit) {
        scope.launch(errorHandler) {
            job()
        }
    }

    private class JobErrorHandler(key: CoroutineContext.Key<*>) :
        AbstractCoroutineContextElement(key),
        CoroutineExceptionHandler {

        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
        }
    }
}
