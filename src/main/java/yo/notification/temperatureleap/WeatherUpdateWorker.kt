/*
 * Refreshes weather for the temperature-leap location through the shared update worker. The
 * controller supplies the location and decides whether a check is needed. onFinished cancels the
 * controller's check when the work is cancelled or fails.
 */
package yo.notification.temperatureleap

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import futures.FutureResults
import app.host.YoHost
import yo.notification.AbstractWeatherUpdateWorker
import app.log.Logger

class WeatherUpdateWorker(appContext: Context, workerParams: WorkerParameters) :
  AbstractWeatherUpdateWorker(TAG, appContext, workerParams) {

  private val preferences = YoHost.instance.temperatureLeapNotificationController

  override fun onFinished(future: ListenableFuture<ListenableWorker.Result>) {
    val cancelled = future.isCancelled
    val result = if (cancelled) null else FutureResults.getResult(future)
    Logger.i(TAG, "onFinished: cancelled=$cancelled, result=$result")
    // Retry returns early, as WorkManager will run the work again.
    if (result == ListenableWorker.Result.retry()) return
    // This covers both failure and a cancelled future, whose result is null; for example, a
    // controller veto cancels the future, and so cancelCheck is called.
    if (result != ListenableWorker.Result.success()) {
      preferences.cancelCheck()
    }
  }

  override fun doOnStartWork() {
    Logger.d(TAG, "doOnStartWork")
    setLocation(preferences.location)
  }

  override fun shouldCheckWeather(): Boolean = preferences.shouldCheckTemperature()

  companion object {
    private const val TAG = "TemperatureLeapCheckWeatherUpdateWorker"
  }
}
