/*
 * Runs a rain check as a WorkManager job and reports success as soon as the check call returns.
 * The future is resolved synchronously inside the resolver, so no background loading is awaited
 * here. When asserts are enabled, a toast is shown at start.
 */
package yo.notification.rain

import android.content.Context
import android.widget.Toast
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.rain.RainNotificationController
import app.common.DebugFlags
import app.host.YoHost
import app.log.Logger

class NotificationWorker(appContext: Context, workerParams: WorkerParameters) :
  ListenableWorker(appContext, workerParams) {
  /**
   * Taken from the host singleton, so the host must already hold its controller when the worker is
   * created.
   */
  private val preferences: RainNotificationController = YoHost.instance.rainNotificationController

  override fun startWork(): ListenableFuture<ListenableWorker.Result> {
    Logger.i(TAG, "startWork")
    if (DebugFlags.assertsEnabled) {
      Toast.makeText(applicationContext, "Rain check ...", Toast.LENGTH_LONG).show()
    }
    return CallbackToFutureAdapter.getFuture<ListenableWorker.Result> { completer -> runRainCheck(completer) }
  }

  private fun runRainCheck(completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>): Any {
    preferences.checkForRain()
    // The result is set before the running flag is cleared; both happen on the same call path.
    completer.set(ListenableWorker.Result.success())
    preferences.setCheckRunning(false)
    // Returning the worker makes it the future's debug label.
    return this
  }

  companion object {
    private const val TAG = "RainCheckWorker"
  }
}
