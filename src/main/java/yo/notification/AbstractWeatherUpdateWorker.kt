/*
 * Runs a background job that refreshes current weather and forecast for one location and maps the
 * outcome to a WorkManager result. startWork first calls the subclass hook doOnStartWork, which is
 * expected to supply the location, then asks the host to load its model and only inside that
 * callback stores the completer and runs checkWeather. checkWeather either cancels the future or
 * starts a task group whose finish signal completes it. When the future ends, finishWork runs on
 * the handler executor, cancels a still-running group and hands the future to the subclass through
 * onFinished.
 */
package yo.notification

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import text.StringUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.TaskGroup
import app.host.YoHost
import app.common.Task2
import app.log.Logger
import yo.host.worker.HandlerExecutor
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.WeatherLoadTask

abstract class AbstractWeatherUpdateWorker(
  private val logTag: String,
  appContext: Context,
  workerParams: WorkerParameters
) :
  ListenableWorker(appContext, workerParams) {
  /**
   * Set by subclasses through setLocation during doOnStartWork; checkWeather reads it later.
   */
  private var location: Location? = null
  /**
   * Assigned inside the model-loading callback, so checkWeather must not run before that
   * assignment or the lateinit access throws.
   */
  private lateinit var completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>
  /**
   * Holds the running load group so finishWork can cancel it if the future ends first.
   */
  private var loadTask: TaskGroup? = null

  private fun checkWeather() {
    Logger.d(logTag, "checkWeather")
    // The assert expects each worker instance to start loading only once.
    StringUtils.assertNull(loadTask, "Ouch!")
    // A subclass veto cancels the future, so onFinished later sees isCancelled true and no result.
    if (!shouldCheckWeather()) {
      completer.setCancelled()
      return
    }
    // If doOnStartWork left the location null, the assert reports it and the method returns
    // without starting any load.
    StringUtils.assertNotNull(location, "Location null")
    val location = this.location ?: return
    val weather = location.weather
    val current = weather.current
    val forecast = weather.forecast
    val group = TaskGroup()

    val currentRequest = current.createRequest()
    currentRequest.ignoreLocalCache = false
    group.add(WeatherLoadTask(currentRequest), false, "successive")

    val forecastRequest = forecast.createRequest()
    forecastRequest.ignoreLocalCache = false
    group.add(WeatherLoadTask(forecastRequest), false, "successive")

    loadTask = group
    // An all-successful group yields success; any other outcome yields retry, which makes
    // WorkManager run the work again under its backoff policy.
    group.onFinishSignal.add {
        val result = if (group.isSuccess) ListenableWorker.Result.success() else ListenableWorker.Result.retry()
        completer.set(result)
    }
    group.start()
  }

  /**
   * The value returned here becomes the future's debug label, as CallbackToFutureAdapter uses the
   * resolver's return value that way.
   */
  private fun startLoading(completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>): Any? {
    return YoHost.instance.loadModel(object : Task2 {
      override fun run() {
        this@AbstractWeatherUpdateWorker.completer = completer
        checkWeather()
      }
    })
  }

  private fun finishWork(future: ListenableFuture<ListenableWorker.Result>) {
    val task = loadTask
    // Only an unfinished group is touched; its listeners are removed before cancelling so the
    // finish handler cannot set a result on the already-completed future.
    if (task != null && !task.isFinished) {
      task.onFinishSignal.removeAll()
      task.cancel()
      loadTask = null
    }
    onFinished(future)
  }

  protected abstract fun onFinished(future: ListenableFuture<ListenableWorker.Result>)

  override fun startWork(): ListenableFuture<ListenableWorker.Result> {
    doOnStartWork()

    // The optional "reason" input is only logged, defaulting to "Unknown".
    val reason = inputData.getString("reason") ?: "Unknown"
    Logger.i(logTag, "startWork: reason=$reason")
    val future = CallbackToFutureAdapter.getFuture<ListenableWorker.Result> { completer -> startLoading(completer) }
    future.addListener({ finishWork(future) }, HandlerExecutor.instance)
    return future
  }

  protected abstract fun doOnStartWork()

  protected fun setLocation(location: Location?) {
    this.location = location
  }

  protected open fun shouldCheckWeather(): Boolean {
    return true
  }
}
