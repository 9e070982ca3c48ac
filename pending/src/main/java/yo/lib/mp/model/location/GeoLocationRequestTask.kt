package yo.lib.mp.model.location

import app.sound.DelayTimer
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

/**
 * Finds where the device is: the geo-location monitor watches while the task runs and tells it
 * the location once known, or the error. With [timeoutMs] set, the task gives up after that time.
 */
class GeoLocationRequestTask(private val monitor: GeoLocationMonitor) : Task() {
    /**
     * Asks for a first answer soon, as at the start of the app, rather than the most accurate one.
     */
    var fastDetection = false

    /**
     * 0 waits as long as it takes.
     */
    var timeoutMs = 0L

    var locationInfo: LocationInfo? = null
        private set

    private var timeoutTimer: DelayTimer? = null

    private val onTimeout = EventListener<Event> {
        if (isRunning) errorFinish(RsError("timeout", "Location detection timed out"))
    }

    init {
        name = "GeoLocationRequestTask"
    }

    override fun doStart() {
        if (timeoutMs > 0) {
            val timer = DelayTimer(timeoutMs, 1)
            timer.onTick.addListener(onTimeout)
            timer.start()
            timeoutTimer = timer
        }
        monitor.onLocationRequestTaskStart(this)
    }

    /**
     * The monitor found the location ([info]) or failed ([error]).
     */
    fun onLocationDetectionFinish(info: LocationInfo?, error: RsError?) {
        if (!isRunning) return
        if (info != null) {
            locationInfo = info
            done()
            return
        }
        errorFinish(error ?: RsError("error", "Location is not known"))
    }

    override fun doFinish(e: TaskEvent) {
        timeoutTimer?.dispose()
        timeoutTimer = null
        monitor.onLocationRequestTaskFinish(this)
    }
}
