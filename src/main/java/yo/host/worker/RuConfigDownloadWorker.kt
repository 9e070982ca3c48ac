/*
 * Downloads a regional JSON config as a WorkManager job and stores its root_domain value as the
 * server root domain. `downloadIfStale` uses the fetch policy, the locale and the last download
 * time to decide whether to call `schedule`. `schedule` enqueues one unique, network-constrained
 * job tagged "ruConfig", and `isDownloadPending` checks that tag so the job is not queued twice.
 * `startWork` chooses one of four file names from whether the locale language and the last home
 * country are "ru", then starts a JsonDownloadTask whose finish callback completes the future.
 * `onStopped` cancels a running task on the app thread.
 */
package yo.host.worker

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.common.App
import app.common.AppContext
import app.common.DebugFlags
import app.common.Log2
import app.state.Devices
import app.locale.Localizer
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.net.HttpError
import app.sound.TimeFormat
import yo.lib.mp.model.options.GeneralSettings
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class RuConfigDownloadWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    /**
     * The current download; it is set just before start and cleared by onStopped.
     */
    var task: JsonDownloadTask? = null
    override fun onStopped() {
        Log2.log("DownloadGeoLocationInfoWorker.onStopped()")
        // Cancellation is posted to the thread controller instead of running on the thread that
        // calls onStopped.
        App.getThreadController().post({
            val task = task
            if (task != null) {
                if (task.isRunning) {
                    task.cancel()
                }
                this@RuConfigDownloadWorker.task = null
            }
        })
    }

    override fun startWork(): ListenableFuture<ListenableWorker.Result> {
        return CallbackToFutureAdapter.getFuture<ListenableWorker.Result> { completer ->
            Log2.log("RuConfigDownloadWorker.startWork()")

            // Stored before the task starts so that the worker keeps the completer that this
            // future's callback will complete.
            this@RuConfigDownloadWorker.completer = completer

            val localeLang = Locale.getDefault().language
            // The locale counts as Russian when Localizer maps the device language to "ru".
            val isRuLocale = Localizer.getLanguage(localeLang) == "ru"
            val server = "https://config.weatherapp.example/"
            val isRuHome = GeneralSettings.lastHomeCountryCode == "ru"
            // For example, a Russian locale with a home country other than "ru" picks
            // ru_config_ru_locale.json, and when neither is "ru" the result is ru_config.json.
            val url = server + if (isRuLocale && isRuHome) {
                "ru_config_ru_locale_ru_home.json"
            } else
                if (isRuLocale) {
                    "ru_config_ru_locale.json"
                } else
                    if (isRuHome) {
                        "ru_config_ru_home.json"
                    } else {
                        "ru_config.json"
                    }

            val task = JsonDownloadTask(url, false)
            task.setOnFinishCallbackFun { event ->
                if (task.isCancelled) {
                    completer.setCancelled()
                    return@setOnFinishCallbackFun
                }
                val error = task.error
                // On error the work is retried, or failed on a 404; only a 404
                // resets the root domain to the default.
                if (error != null) {
                    Log2.log("RuConfigDownloadWorker, finish, error")
                    if (error is HttpError && error.statusCode == 404) {
                        Log2.log("File not found, rootDomain discarded to default")
                        GeneralSettings.serverRootDomain = null
                    }
                    // A 404 ends the work as failed with no retry, while any other error is
                    // retried under the exponential backoff set in schedule.
                    completer.set(if (error is HttpError && error.statusCode == 404) ListenableWorker.Result.failure() else ListenableWorker.Result.retry())
                } else {
                    Log2.log("RuConfigDownloadWorker, finish, success")
                    val rootDomain = JsonUtil.getString(task.jsonObject, "root_domain")
                    if (rootDomain != null) {
                        Log2.log("ru_config detected domain: \"$rootDomain\"")
                    }
                    // Assigned even when null, so a config without root_domain clears any
                    // previously stored domain.
                    GeneralSettings.serverRootDomain = rootDomain
                    completer.set(ListenableWorker.Result.success())
                }
            }

            this@RuConfigDownloadWorker.task = task
            Log2.log("RuConfigDownloadWorker.onStartJob(), before task.start()")
            task.start()
            Unit
        }

    }

    /**
     * Initialized in startWork before the download starts; reading it earlier throws.
     */
    lateinit var completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>

    companion object {
        fun schedule() {
            Log2.log("RuConfigDownloadWorker.download(), scheduling...")
            val instance = WorkManager.getInstance(AppContext.getContext())
            val inputData = Data.Builder().build()
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val work = OneTimeWorkRequest.Builder(RuConfigDownloadWorker::class.java)
                .setInputData(inputData)
                .addTag("ruConfig")
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.SECONDS)
                .setConstraints(constraints).build()

            if (Devices.workManagerEnabled) {
                // REPLACE means a new schedule call cancels a job that is still queued or running
                // under the same name.
                instance.enqueueUniqueWork(
                    "download-ru-config", ExistingWorkPolicy.REPLACE,
                    work
                )
            }
        }

        fun isDownloadPending(): Boolean {
            val instance = WorkManager.getInstance(AppContext.getContext())
            // get() blocks until WorkManager returns the list, so this call waits on the calling
            // thread.
            val list = instance.getWorkInfosByTag("ruConfig").get()
            for (w in list) {
                // Only running or enqueued jobs count as pending; blocked and finished ones do
                // not.
                if (w.state == WorkInfo.State.RUNNING || w.state == WorkInfo.State.ENQUEUED) {
                    return true
                }
            }
            return false
        }

        fun downloadIfStale() {
            val localeLang = Locale.getDefault().language
            val isRuLocale = Localizer.getLanguage(localeLang) == "ru"
            val policy = GeneralSettings.ruConfigFetchPolicy
            // Because && binds tighter than ||, the policy "all" always qualifies, while
            // "ru_locale" qualifies only with a Russian locale.
            if (policy == "all" || policy == "ru_locale" && isRuLocale) {
                // The period is one minute in debug builds and one hour otherwise.
                val period = if (DebugFlags.isDebug) 60000L else 3600000L
                // The absolute difference means a stored time later than now, for example after
                // the clock is moved back, also counts as stale once it is more than one period
                // away.
                if (abs(TimeFormat.currentGmtMillis() - GeneralSettings.ruConfigLastDownloadGmt) > period && !isDownloadPending()) {
                    // The timestamp is written before scheduling, so calls within the next period
                    // do not schedule again, even if this download later fails.
                    GeneralSettings.ruConfigLastDownloadGmt = TimeFormat.currentGmtMillis()
                    schedule()
                }

            }
        }
    }
}
