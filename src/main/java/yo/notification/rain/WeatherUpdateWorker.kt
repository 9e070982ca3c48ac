/*
 * Checks rain weather for the rain location through the shared update worker, adding gates that
 * decide whether a check may run and bookkeeping for the controller's running flag. doOnStartWork
 * marks the check as running and supplies the location; shouldCheckWeather applies the gates, and
 * onFinished clears or keeps the flag and may schedule the next check. The companion object queues
 * or cancels the rain work.
 */
package yo.notification.rain

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.rain.RainNotificationController
import futures.FutureResults
import app.host.YoHost
import text.StringUtils
import androidx.work.WorkManager
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig
import yo.notification.AbstractWeatherUpdateWorker
import app.common.DebugFlags
import yo.wallpaper2.FeatureFlags
import app.log.Logger

class WeatherUpdateWorker(appContext: Context, workerParams: WorkerParameters) :
  AbstractWeatherUpdateWorker(TAG, appContext, workerParams) {
  private val preferences: RainNotificationController = YoHost.instance.rainNotificationController
  private var remoteConfig: YoRemoteConfig = YoModel.remoteConfig

  /**
   * For example, with the feature enabled in a non-debug build but no check due and test mode off,
   * the method logs and returns false, and the base class cancels the future.
   */
  private fun canCheckWeather(): Boolean {
    val enabled = FeatureFlags.umbrella.isEnabled && !DebugFlags.isDebug
    // The assert flags runs where the feature is off or the build is a debug build; the method
    // still returns false for them below.
    StringUtils.assertTrue(enabled, "Ouch!")

    val timeForCheck = preferences.isCheckDue() || preferences.isTestMode()
    if (enabled && timeForCheck) {
      val silence = preferences.isInSilenceHours()
      if (silence) {
        Logger.i(TAG, "checkWeather: isSilenceTime=${silence}. Cancelling ...")
        return false
      }
      // A remote-config switch can block the weather request even when a check is due.
      if (!remoteConfig.getBoolean("rain_notification_checks_weather")) {
        Logger.i(TAG, "checkWeather: weatherRequestsAllowed=false. Cancelling ...")
        return false
      }
    } else {
      Logger.i(
        TAG, "checkWeather: enabled=${enabled}, isTimeForCheck=${timeForCheck}. Cancelling ..."
      )
      return false
    }
    return true
  }

  /**
   * A cancelled future gives a null result, which clears the running flag and schedules nothing.
   */
  override fun onFinished(future: ListenableFuture<ListenableWorker.Result>) {
    val cancelled = future.isCancelled
    val result = if (cancelled) null else FutureResults.getResult(future)
    Logger.i(TAG, "onFinished: cancelled=$cancelled, result=$result")
    // The flag stays set only for retry, because WorkManager will run this work again.
    preferences.setCheckRunning(result == ListenableWorker.Result.retry())
    when (result) {
      ListenableWorker.Result.retry() -> {
        return
      }
      // Failure schedules a fresh check; success leaves scheduling to other code.
      ListenableWorker.Result.failure()  -> {
        preferences.scheduleNextCheck()
      }
    }
  }

  override fun doOnStartWork() {
    Logger.d(TAG, "doOnStartWork")
    preferences.setCheckRunning(true)
    setLocation(preferences.rainLocation)
  }

  override fun shouldCheckWeather(): Boolean {
    return canCheckWeather()
  }

  companion object {
    private const val TAG = "RainCheckWeatherUpdateWorker"

    /**
     * Queues a rain check; the worker itself decides whether one is due. The host calls it before it stores its
     * rain notification controller, so the work is queued through a controller of its own.
     */
    @JvmStatic
    fun schedule(context: Context) {
      RainNotificationController(context).enqueueRainWork(0, "schedule")
    }

    @JvmStatic
    fun cancelRainCheck(context: Context) {
      cancel(context)
    }

    /**
     * Only work enqueued under the unique name "rain_check" is cancelled.
     */
    @JvmStatic
    fun cancel(context: Context) {
      Logger.i(TAG, "cancel")
      val workManager = WorkManager.getInstance(context)
      workManager.cancelUniqueWork("rain_check")
    }
  }
}
