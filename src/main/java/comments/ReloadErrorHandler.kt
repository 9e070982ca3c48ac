/*
 * Coroutine exception handler for a reload. It prints the failure and delivers a null list to the
 * given callback through deliverResult.
 */
package comments

import app.data.result.Resource
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class ReloadErrorHandler(
  private val viewModel: CommentsViewModel,
  private val callback: Function1<Resource<List<LogEntry>>, Unit>,
) : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
  override fun handleException(
    context: CoroutineContext,
    exception: Throwable,
  ) {
    exception.printStackTrace()
    // Passing null sends the failure through the same delivery path a load uses, so the callback
    // still gets an outcome.
    viewModel.deliverResult(null, callback)
  }
}
