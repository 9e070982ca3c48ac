/*
 * Suspending lambda that loads replies under a parent entry. It reports loading to the callback,
 * runs the repository request on the IO dispatcher, then hands the list, possibly null, to
 * deliverResult.
 */
package comments

import app.data.result.Resource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoadMoreCoroutine(
  private val callback: Function1<Resource<List<LogEntry>>, Unit>,
  private val viewModel: CommentsViewModel,
  private val parent: LogEntry,
) : suspend () -> Unit {
  override suspend fun invoke() {
    // This runs before the dispatcher switch, so the callback sees the loading state first.
    callback.invoke(Resource.loading())
    val list =
      withContext(Dispatchers.IO) {
        LoadMoreResponseCoroutine(viewModel, parent).invoke()
      }
    viewModel.deliverResult(list, callback)
  }
}
