/*
 * Runs the temperature-leap check as a WorkManager job once the host model has loaded. The
 * completer is stored inside the loading callback before checkTemperature uses it.
 * checkTemperature runs the controller's check and then always completes with success, so this
 * worker never asks for a retry. With verbose logging on, a toast announces the check first.
 */
package yo.notification.temperatureleap

import android.content.Context
import android.widget.Toast
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.common.DebugFlags
import app.host.YoHost
import app.common.Task2
import yo.host.worker.HandlerExecutor
import app.log.Logger

class NotificationWorker(appContext: Context, workerParams: WorkerParameters) :
  ListenableWorker(appContext, workerParams) {
  private lateinit var completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>

  private fun checkTemperature() {
    val notificationController = YoHost.instance.temperatureLeapNotificationController
    notificationController.runCheck()
    // Success is reported after runCheck returns, whatever that check decided.
    completer.set(ListenableWorker.Result.success())
  }

  /**
   * The value from loadModel becomes the future's debug label.
   */
  private fun runTemperatureCheck(completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>): Any? {
    return YoHost.instance.loadModel(object : Task2 {
      override fun run() {
        this@NotificationWorker.completer = completer
        if (DebugFlags.verboseLog) {
          Toast.makeText(applicationContext, "Tomorrow temperature check ...", Toast.LENGTH_LONG)
            .show()
        }
        checkTemperature()
      }
    })
  }

  override fun startWork(): ListenableFuture<ListenableWorker.Result> {
    Logger.i("temperatureleap.NotificationWorker", "startWork")
    val future = CallbackToFutureAdapter.getFuture<ListenableWorker.Result> { completer ->
      runTemperatureCheck(completer)
    }
    future.addListener({}, HandlerExecutor.instance)
    return future
  }
}
