/*
 * Keeps one location's weather data fresh by repeatedly deciding, on the main thread, whether to
 * download now or wait. Most triggers (enabling, a new request, a timer tick, a connectivity
 * change, screen on, an internet-access lock change, a finished task) lead into validate. validate
 * does nothing while the updater is disabled or locked, has no request, or already has a load
 * running; otherwise it asks the weather cache for the request's record. The cache callback,
 * sometimes by way of the location manager's best transient record, reaches validateStep2 or
 * OnBestWeatherRecordReady. Those either start a WeatherLoadTask through sendRequest or arm the
 * timer for the next check, with failure delays growing with retryCount.
 */
package yo.lib.mp.model.location.weather

import app.common.App
import app.common.Log2
import app.diagnostics.CrashReporter
import app.http.NetworkMonitor
import network.InternetAccessLock
import app.sound.DelayTimer
import app.sound.TimeFormat
import kotlin.math.max
import kotlin.math.min
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.cache.WeatherCacheRecord
import yo.lib.mp.model.location.Location
import app.state.ScreenStateMonitor
import app.state.Devices

/**
 * Class performs weather data download.
 * Possible cases it handles:
 * - Error: download failed, retry after increasing intervals
 * - Cache found: delay to cached expiration time
 * - No cache: request new download
 * - Screen on handled
 */
class WeatherUpdater(private val location: Location) {
    private val threadController = location.threadController
    private var isEnabled = false
    private var isConnected = false
    /**
     * Copied into the request on every send; for the main geo location it also switches the cache
     * path to the location manager's best transient record lookup.
     */
    @JvmField
    var background = false
    /**
     * Used only in log lines and crash-report keys.
     */
    var name: String? = null
    /**
     * Set only inside a main-thread post from setRequest; validate returns early until it is
     * initialized.
     */
    private lateinit var request: WeatherRequest
    /**
     * Number of consecutive failures from the same error source; it picks the entry in the
     * retry-interval table and is reset on success, on a source change, on reconnect and on a new
     * request identity.
     */
    private var retryCount = 0
    /**
     * The task this updater is currently listening to, either started by sendRequest or adopted
     * from WeatherManager; while it is non-null, validate does not start another.
     */
    private var weatherLoadTask: WeatherLoadTask? = null
    /**
     * Every tick calls validate through the tick listener, which is attached only while enabled.
     */
    private val timer: DelayTimer by lazy(WeatherUpdaterTimerClosure2)
    /**
     * Start of the current loop-detection window in App.timeMs; validate counts its calls inside a
     * window of INFINITE_LOOP_CHECK_SECONDS.
     */
    private var inifiniteLoopCheckStart: Long = 0
    /**
     * Counts down once per validate call inside the window; reaching zero triggers the loop
     * report.
     */
    private var infiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT
    /**
     * Timestamped copy of every log line since the last window reset, attached to the crash report
     * when a loop is detected.
     */
    private var infiniteLoopLog = ""
    /**
     * Indicates whether this updater is disposed.
     */
    var isDisposed: Boolean = false
    /**
     * -1 means no error was seen; retryCount starts over whenever a new error source differs from
     * this one.
     */
    private var lastErrorSource = -1
    /**
     * Must not be empty, because validateStep2 reads index 0 when retryCount is 0.
     */
    private var serverRetryIntervals: IntArray = DEFAULT_SERVER_RETRY_INTERVALS
    private var debugRequestsCount: Long = 0
    /**
     * When false, NO_CONNECTION errors count as retryable failures, and every network event resets
     * retryCount and revalidates.
     */
    private var isConnectionDetectionSupported = true
    private var debugInitTime: Long = App.timeMs

    /**
     * Maps a task error id to a source constant: null gives -1 (no error), the unknown-host
     * exception class name gives LAN, "noConnection" gives NO_CONNECTION, and anything else gives
     * UNKNOWN.
     */
    private fun findErrorSource(errorId: String?): Int {
        if (errorId == null) return -1
        return if (errorId == "java.net.UnknownHostException") ERROR_SOURCE_LAN
        else if (errorId == "noConnection") ERROR_SOURCE_NO_CONNECTION
        else ERROR_SOURCE_UNKNOWN
    }

    /**
     * Writes to Log2 and also appends a time-stamped line to infiniteLoopLog; the number after the
     * dot is the time value modulo 1000.
     */
    private fun log(s: String) {
        Log2.log(s)
        var result = s
        val time = TimeFormat.now()
        result = "${TimeFormat.formatTime(time)}.${time % 1000} $result\n"
        infiniteLoopLog += result
    }

    /**
     * Precondition: request is initialized. The task is stored before it starts so that validate
     * skips while it runs; its finish listener clears the field again.
     */
    private fun sendRequest() {
        App.mainThread.checkThread()
        if (TRACE) log("WeatherUpdater.sendRequest(), name=$name, request...\n$request, retryCount=$retryCount")
        debugRequestsCount++
        request.background = background
        request.clientItem = location.clientItem
        val task = WeatherLoadTask(request)
        task.name = task.name + ", from WeatherUpdater.sendRequest()"
        weatherLoadTask = task
        task.onFinishSignal.add(onWeatherTaskFinish)
        task.start()
    }

    /**
     * Removes itself from the task so that each task reports to this updater only once, and clears
     * weatherLoadTask so the next validate may proceed.
     */
    private val onWeatherTaskFinish = object : EventListener<TaskEvent> {
        override fun onEvent(event: TaskEvent) {
            App.mainThread.checkThread()
            if (TRACE) log("WeatherUpdater.onWeatherTaskFinish(), name=$name, request...\n$request")
            val task = (event as TaskEvent).task as WeatherLoadTask
            task.onFinishSignal.remove(this)
            weatherLoadTask = null
            // A cancelled task is not counted as a failure; validate decides again from the cache.
            if (task.isCancelled) {
                if (TRACE) log("WeatherUpdater.onWeatherTaskFinish(), task.isCancelled()")
                validate()
                return
            }
            var errorId: String? = null
            val error = task.getError()
            if (error != null) {
                errorId = error.errorId
                log("errorId=$errorId")
            }
            // No error, or no connection while connection detection works, resets retryCount. Any
            // other source counts: for example, two LAN errors in a row give retryCount 2, and a
            // following server error restarts it at 1.
            val errorSource = findErrorSource(errorId)
            if (errorSource == -1 || errorSource == ERROR_SOURCE_NO_CONNECTION && isConnectionDetectionSupported) {
                retryCount = 0
            } else {
                if (lastErrorSource != errorSource) retryCount = 0
                retryCount++
            }
            this@WeatherUpdater.lastErrorSource = errorSource
            // A NO_CONNECTION result is not revalidated here; the next attempt comes from another
            // trigger such as a connectivity change, screen on or a lock change.
            if (errorSource != ERROR_SOURCE_NO_CONNECTION) {
                if (TRACE && errorSource != -1)
                    log("WeatherUpdater.onWeatherTaskFinish(), errorSource=" + errorSource)
                validate()
            }
        }
    }

    /**
     * Handles the cached record for the current request.
     */
    private inner class OnCacheRecordReady : WeatherCacheRecord.Callback {
        override fun run(record: WeatherCacheRecord?) {
            if (TRACE) log("WeatherUpdater.OnCacheRecordReady(), record.providerId=${record?.providerId}, request.providerId=${request.providerId}")
            if (this@WeatherUpdater.location.isMainGeoLocation && background) {
                val locationManager = this@WeatherUpdater.location.locationManager
                val requestId = request.requestId
                if (TRACE) log("WeatherUpdater.OnCacheRecordReady(), before findBestTransientWeatherRecord()")
                locationManager.findBestTransientWeatherRecord(requestId, OnBestWeatherRecordReady(record))
            } else {
                if (record == null) {
                    sendRequest()
                } else {
                    validateStep2(record)
                }
            }
        }
    }

    /**
     * Uses the record found by the location manager only if it is updated, and otherwise the cache
     * record given at construction. It does nothing once the updater has been disabled, because
     * the lookup may finish after setEnabled(false).
     */
    private inner class OnBestWeatherRecordReady(private val record: WeatherCacheRecord?) : WeatherCacheRecord.Callback {

        override fun run(record: WeatherCacheRecord?) {
            if (!isEnabled) return
            var record: WeatherCacheRecord? = record
            if (record == null || !record.isUpdated) record = this.record
            if (record == null) {
                log("WeatherUpdater, best-record is null")
                sendRequest()
                return
            }
            val gmtNow = TimeFormat.currentGmtMillis()
            if (TRACE) log("WeatherUpdater.OnBestWeatherRecordReady(), bestWeatherRecord=" + record)
            val downloadGmt = record.downloadTimeAsDate
            // The default next download is the download time plus the record's interval. For
            // example, an interval of 1800 s gives 30 min after downloadGmt.
            var nextDownloadGmt = downloadGmt + record.nextDownloadIntervalSec * 1000
            var updated = record.isUpdated
            if(TRACE) log("updated=$updated, downloadDelay=" + request.downloadDelay)
            // A record that is not updated still counts as fresh while now < downloadGmt +
            // downloadDelay. This only applies when a delay is set and the record has a download
            // time. For example, downloadDelay 60000 ms holds off a download for 60 s after downloadGmt.
            if(!updated && request.downloadDelay != 0L && !TimeFormat.isUnset(downloadGmt)) {
                nextDownloadGmt = downloadGmt + request.downloadDelay
                if(gmtNow < nextDownloadGmt) {
                    log("WeatherUpdater, updated is true because of downloadDelay")
                    updated = true
                }
            }
            // An updated record only arms the timer, whose tick leads back to validate. Only when
            // TRACE is on is a negative delay reported to the crash reporter and replaced with 5
            // minutes.
            if (updated) {
                if(downloadGmt == 0L) {
                    throw IllegalStateException("downloadGmt is NaN")
                }
                var delay = nextDownloadGmt - gmtNow
                log("WeatherUpdate, Deferring because bestWeatherRecord is updated, delay=${delay/1000} sec, bestWeatherRecord.locationId=${record.locationId}")
                if (TRACE && delay < 0) {
                    CrashReporter.setLongKey("delay", delay)
                    CrashReporter.setStringKey("gmtNow", TimeFormat.getFullDateTimeString(gmtNow))
                    CrashReporter.setStringKey("downloadGmt", TimeFormat.getFullDateTimeString(downloadGmt))
                    CrashReporter.setStringKey("nextDownloadGmt", TimeFormat.getFullDateTimeString(nextDownloadGmt))
                    CrashReporter.setLongKey("bestWeatherRecord.getExpireAgeSec()", record.expireAgeSec.toLong())
                    CrashReporter.recordException(IllegalStateException("WeatherUpdater, delay < 0"))
                    delay = 5 * 60 * 1000L // 5 min
                }
                timer.setDelay(delay)
                timer.start()
                return
            }
            // A record that is still not updated gets the full schedule and error checks.
            validateStep2(record)
        }
    }

    /**
     * Decides between downloading now and arming the timer from a cache record. It first clears
     * ignoreLocalCache so that only the forced-download branches below set it.
     */
    private fun validateStep2(record: WeatherCacheRecord) {
        val gmtNow = TimeFormat.currentGmtMillis()
        if (TRACE) log("record.getDownloadTime()=" + record.downloadTime)
        request.ignoreLocalCache = false
        // Rule checked here: a record without a download time must not carry an error.
        if (record.downloadTime == null) {
            val error = record.error
            if (error != null) {
                CrashReporter.setStringKey("error", error.toString())
                throw IllegalStateException("record.downloadTime is null, but error is not")
            }
        }
        CrashReporter.setStringKey("record.getDownloadTime()", record.downloadTime)
        CrashReporter.setStringKey("error", "" + record.error)
        var downloadTimeAsDate: Long
        val nextDownloadGmt: Long
        if (record.downloadTime != null) {
            val intervalSec = record.nextDownloadIntervalSec
            val cacheProviderId = record.providerId
            val cacheStationId = record.stationId
            // The cached data is only trusted if it came from the provider and station the request
            // now resolves to; otherwise a download that bypasses the cache is forced.
            if (cacheProviderId == request.resolveProviderId() && cacheStationId == request.stationId) {
                downloadTimeAsDate = record.downloadTimeAsDate
                // A download time that cannot be read as a date is treated as now, so the interval
                // is counted from this moment.
                if (downloadTimeAsDate == 0L) {
                    downloadTimeAsDate = TimeFormat.currentGmtMillis()
                }
                val error = record.error
                if (error != null) {
                    val errorSource = findErrorSource(error.errorId)
                    // A different error source restarts the retry sequence at the first interval.
                    if (lastErrorSource != errorSource) {
                        retryCount = 0
                        lastErrorSource = errorSource
                    }
                    val retryIntervals = if (errorSource == ERROR_SOURCE_LAN) LAN_RETRY_INTERVALS else serverRetryIntervals
                    val retryIntervalSec: Int
                    // Both retryCount 0 and 1 use index 0, and the index is clamped to the last
                    // entry. With the server table, retryCount 3 gives index 2, so 60 s;
                    // retryCount 10 gives 1800 s. A first LAN error waits 1 s.
                    retryIntervalSec = if (retryCount == 0) {
                        retryIntervals[0]
                    } else {
                        var index = retryCount - 1
                        index = min(index, retryIntervals.size - 1)
                        retryIntervals[index]
                    }
                    nextDownloadGmt = downloadTimeAsDate + retryIntervalSec * 1000L
                } else {
                    // A download time later than now cannot be measured against the interval, so
                    // the cache is ignored.
                    if (downloadTimeAsDate > gmtNow) {
                        // download time is in the future, force a fresh download
                        request.ignoreLocalCache = true
                        sendRequest()
                        return
                    }
                    nextDownloadGmt = downloadTimeAsDate + intervalSec * 1000

                }
            } else {
                if (TRACE) log("before sendRequest(), cacheProviderId=$cacheProviderId, request.providerId=${request.providerId}, cacheStationId=$cacheStationId, request.stationId=${request.stationId}")
                CrashReporter.setStringKey("cacheProviderId", cacheProviderId)
                CrashReporter.setStringKey("cacheStationId", cacheStationId)
                CrashReporter.setStringKey("request.providerId", request.providerId)
                CrashReporter.setStringKey("request.stationId", request.stationId)
                request.ignoreLocalCache = true
                // for case if provider or station changed
                sendRequest()
                return
            }
        } else {
            downloadTimeAsDate = 0
            nextDownloadGmt = 0
        }
        // nextDownloadGmt is 0 only when the record has no download time; the request then goes
        // out without ignoring the local cache.
        if (nextDownloadGmt == 0L) {
            if (TRACE) log("WeatherUpdater.validate(), nextDownloadGmt is null, before sendRequest()")
            sendRequest()
            return
        }
        val delay = nextDownloadGmt - gmtNow
        if (TRACE) log("WeatherUpdater.validate(), name=$name, delay=" + delay/1000/60 + " min, delay="
                + delay + ", nextDownloadGmt=" + TimeFormat.getFullDateTimeString(nextDownloadGmt)
                + ", gmt=" + TimeFormat.getFullDateTimeString(TimeFormat.currentGmtMillis())
                + ", downloadTime=" + TimeFormat.getFullDateTimeString(downloadTimeAsDate) + ", downloadTimeText=" + record.downloadTime + ", httpCacheAgeSec=" + 0)
        // An overdue record is downloaded with ignoreLocalCache set, so the stale cache entry is
        // not returned again.
        if (delay <= 0) {
            if (TRACE) log("WeatherUpdater.validate(), before sendRequest() because delay <= 0, delay=$delay")
            request.ignoreLocalCache = true
            sendRequest()
            return
        }
        timer.setDelay(delay)
        timer.start()
    }

    /**
     * listen for internet access lock change
     */
    private val onInternetAccessLockChange = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            log("WeatherUpdater.onInternetAccessLockChange()")
            validate()
        }
    }

    /**
     * Without connection detection, every network event resets retryCount and revalidates. With
     * detection, only a real change of state is handled: reconnecting clears retryCount, and a
     * disconnect still revalidates.
     */
    private val onConnectionChange = object : EventListener<Any> {
        override fun onEvent(event: Any?) {
            if (!isConnectionDetectionSupported) {
                retryCount = 0
                if (TRACE) log("WeatherUpdater.onConnectivityAction(), not supported")
                validate()
                return
            }
            if (isConnected == NetworkMonitor.isConnected()) {
                // not interested in repeated event
                return
            }
            isConnected = NetworkMonitor.isConnected()
            if (isConnected) retryCount = 0
            log("WeatherUpdater.onConnectivityAction(), end")
            validate()
        }
    }

    private val tick = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            if (TRACE) log("WeatherUpdater.tick(), name=$name")
            App.mainThread.checkThread()
            validate()
        }
    }

    private val onScreenOn = object : EventListener<Any> {
        override fun onEvent(event: Any?) {
            if (TRACE) log("WeatherUpdater, onScreenOn()")
            validate()
        }
    }

    /**
     * Adds or removes all five subscriptions together and does nothing if the state is unchanged.
     * Enabling snapshots connectivity before the first validate; disabling stops the timer but
     * does not touch a running task.
     */
    private fun setMainEnabled(isEnabled: Boolean) {
        App.mainThread.checkThread()
        if (TRACE) log("WeatherUpdater.validate(), run(), b=$isEnabled, name=$name")
        if (this.isEnabled == isEnabled) return
        this.isEnabled = isEnabled
        if (this.isEnabled) {
            timer.onTick.add(tick)
            NetworkMonitor.networkEvents.add(onConnectionChange)
            ScreenStateMonitor.screenStateEvent.add(onScreenOn)
            isConnected = NetworkMonitor.isConnected()
            if (!isConnectionDetectionSupported) isConnected = true
            InternetAccessLock.event.add(onInternetAccessLockChange)
            validate()
        } else {
            timer.stop()
            timer.onTick.remove(tick)
            NetworkMonitor.networkEvents.remove(onConnectionChange)
            ScreenStateMonitor.screenStateEvent.remove(onScreenOn)
            InternetAccessLock.event.remove(onInternetAccessLockChange)
        }
    }

    /**
     * Must run on the location's thread. The flag is set at once so that setEnabled calls posted
     * later are ignored, while the teardown itself is posted to the main thread and detaches from
     * any running task so that its finish no longer triggers validate.
     */
    fun dispose() {
        threadController.checkThread()
        isDisposed = true
        App.mainThread.post {
            setMainEnabled(false)
            if (weatherLoadTask != null) {
                weatherLoadTask!!.onFinishSignal.remove(onWeatherTaskFinish)
                weatherLoadTask = null
            }
        }
        if(TRACE) log("WeatherUpdater.dispose(), name=$name")
    }

    /**
     * Only updates the stored connectivity state and does not revalidate; the next trigger uses
     * the new mode.
     */
    fun setConnectionDetectionSupported(isConnectionDetectionSupported:  Boolean) {
        App.mainThread.checkThread()
        if(this.isConnectionDetectionSupported == isConnectionDetectionSupported) return
        this.isConnectionDetectionSupported = isConnectionDetectionSupported
        isConnected = if(isConnectionDetectionSupported) NetworkMonitor.isConnected() else true

    }

    /**
     * Runs on the main thread. A change of location, provider or station resets retryCount and
     * restarts the loop-detection window, because a new target should not inherit old failures or
     * call counts. The request is replaced and validated in every case.
     */
    fun setRequest(inputRequest: WeatherRequest) {
        App.mainThread.post {
            if (this::request.isInitialized) {
                var sameRequest = true
                if (this.request.locationId != inputRequest.locationId) sameRequest = false
                if (this.request.providerId != inputRequest.providerId) sameRequest = false
                if (this.request.stationId != inputRequest.stationId) sameRequest = false
                if (!sameRequest) {
                    retryCount = 0
                    inifiniteLoopCheckStart = App.timeMs
                    infiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT
                    if (TRACE) log("setRequest(), inifiniteLoopCheckStart=" + TimeFormat.getFullDateTimeString(inifiniteLoopCheckStart) + ", infiniteLoopCounter=" + infiniteLoopCounter)
                }
            }
            this.request = inputRequest
            if(TRACE) log("WeatherUpdater.setRequest(), main thread, locationId=" + inputRequest.locationId)
            validate()
        }
    }

    /**
     * Sets retry time intervals (seconds) used when the error is not a LAN error
     */
    fun setServerRetryIntervals(intervals: IntArray) {
        App.mainThread.checkThread()
        this.serverRetryIntervals = intervals
    }

    /**
     * Applies the change on the main thread
     */
    fun setEnabled(b: Boolean) {
        // Posting keeps this call after any dispose that came earlier; once disposed, the change
        // is dropped.
        App.mainThread.post {
            if (this.isDisposed) return@post
        setMainEnabled(b)
        }
    }

    /**
     * Loop guard: the first call after more than 5 s, or after the clock goes backwards, opens a
     * new window. The following calls count down from 50, so 50 calls within 5 s reach zero. At
     * zero the state and log are written to the crash reporter, and only Android above SDK 25
     * throws.
     */
    private fun validate() {
        App.mainThread.checkThread()
        val ms = App.timeMs
        val d = ms - inifiniteLoopCheckStart
        if (d > INFINITE_LOOP_CHECK_SECONDS * 1000L || d < 0L) {
            if(TRACE) log("infiniteLoopCheckStart reset, name=$name")
            inifiniteLoopCheckStart = ms
            infiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT
            infiniteLoopLog = ""
        }
        else {
            infiniteLoopCounter--
            if(TRACE) log("c=$infiniteLoopCounter, inifiniteLoopCheckStart=${TimeFormat.getFullDateTimeString(inifiniteLoopCheckStart)}, ms=$ms")
            if (infiniteLoopCounter == 0) {
                CrashReporter.setStringKey("name", name)
                CrashReporter.setStringKey("request", "${request}")
                CrashReporter.setStringKey("inifiniteLoopCheckStart", TimeFormat.getFullDateTimeString(inifiniteLoopCheckStart))
                CrashReporter.setLongKey("ms", ms)
                // Keeps the last 1018 characters after a "[cut]" prefix, 1023 characters in total.
                val textCountLimit = 1024 - 6
                var loopLog = infiniteLoopLog
                if (loopLog.length > textCountLimit) {
                    val firstIndex = max(0, loopLog.length - textCountLimit)
                    loopLog = "[cut]" + loopLog.substring(firstIndex, firstIndex + textCountLimit)
                }
                CrashReporter.setStringKey("loopLog", loopLog)

                if (Devices.isAndroid() && Devices.getSdkVersion() > 25) {
                    throw IllegalStateException("Infinite loop")
                }
            }
        }
        if (TRACE) log("WeatherUpdater.validate(), name=$name, running=$isEnabled, name=$name, weatherLoadTask=$weatherLoadTask")
        if (!isEnabled) {
            if(TRACE) log("skip a")
            return
        }
        if (InternetAccessLock.isLocked) {
            return
        }
        if(!this::request.isInitialized) {
            return
        }
        if (TRACE) log("validate(), request...\n$request")
        if (TRACE) log("skip c")
        val locationId = request.locationId
        // Stopping the timer before the checks below keeps an earlier scheduled tick from firing
        // on top of the decision made now.
        timer.stop()
        if (weatherLoadTask != null) {
            if(TRACE) log("skip d")
            return
        }
        // A matching task already started elsewhere is adopted by listening to it, instead of
        // starting a duplicate download; a finished task here breaks that rule and throws.
        val existingTask = WeatherManager.findWeatherTask(locationId, request.requestId, request.providerId)
        if (existingTask != null) {
            if (existingTask.isFinished) {
                throw IllegalStateException("Task is already finished")
            }
            val task = existingTask
            task.onFinishSignal.add(onWeatherTaskFinish)
            weatherLoadTask = task
            if(TRACE) log("skip e")
            return
        }

        // check if record is to be downloaded from server
        WeatherManager.cache.asyncRequestRecord(request, OnCacheRecordReady())
    }

    companion object {
        @JvmField
        var TRACE = false
        private const val ERROR_SOURCE_NO = -1
        private const val ERROR_SOURCE_UNKNOWN = 0
        private const val ERROR_SOURCE_LAN = 1
        private const val ERROR_SOURCE_NO_CONNECTION = 2
        private const val INFINITE_LOOP_CHECK_COUNT = 50
        private const val INFINITE_LOOP_CHECK_SECONDS = 5
        /**
         * Retry delays in seconds for LAN errors, indexed by retryCount minus one and clamped to
         * the last entry.
         */
        private val LAN_RETRY_INTERVALS = intArrayOf(1, 1, 5, 10, 20, 60, 300)
        /**
         * Default retry delays in seconds for all non-LAN errors, until setServerRetryIntervals
         * replaces them.
         */
        private val DEFAULT_SERVER_RETRY_INTERVALS = intArrayOf(5, 10, 60, 300, 900, 1800)
        @JvmField
        var LONG_CURRENT_RETRY_INTERVALS = intArrayOf(300, 600, 900, 1800)
        @JvmField
        var LONG_FORECAST_RETRY_INTERVALS = intArrayOf(600, 1200, 2400)
    }
}
