/*
 * Drives town clock chimes from the landscape moment. A one-second timer runs only while the
 * moment is live and playback is on, and each tick compares the current local minute with the last
 * one seen. A step of exactly one minute onto :00, :15, :30 or :45 plays the hour script or a
 * quarter or half sound through a shared sound pool. setPlay toggles the timer, the pool's mute
 * and the running script together.
 */
package yo.lib.sound.town

import app.sound.DelayTimer
import app.sound.TimeFormat
import app.task.SoundFactory
import observable.LandscapeContext
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import app.task.SoundManager

/**
 * Controls town clock sound and chimes
 */
class TownClockSoundController(soundManager: SoundManager, context: LandscapeContext) {

    var volumeFactor = 1f
    val ticker = context.ticker
    private val moment = context.moment
    private val pool = SoundFactory.createPool(soundManager)
    private var chimesScript: ChimesScript? = null
    private var isPlay = false
    /**
     * -1 means no minute has been seen yet, so the first reading only records the minute.
     */
    private var lastMinuteCount = -1L
    private var liveTimer = DelayTimer(1000)


    private val onMomentChange: EventListener<Event> = EventListener {
        validateLiveMode()
    }

    init {
        moment.onChange.addListener(onMomentChange)
        validateLiveMode()
    }

    private fun playHalfHour() {
        startSound("chimes_half_hour")
    }

    private fun playQuaterHour() {
        startSound("chimes_quarter_hour")
    }

    private fun reflectLiveTime() {
        val now = moment.getLocalTimeMs() / 60000L

        if (lastMinuteCount != now) {
            if (lastMinuteCount != -1L) {
                val dt = now - lastMinuteCount
                // Any other step, such as a jump after the time was moved or the timer was off,
                // resynchronises without chiming.
                if (dt == 1L) {
                    val min = (now % 60).toInt()
                    // For now 780 this gives min 0 and hour 13, so playHour(13) strikes once.
                    val hour = (now / 60f % 24).toInt()
                    if (min % 60 == 0) {
                        playHour(hour)
                    } else if (min == 30) {
                        playHalfHour()
                    } else if (min == 15 || min == 45) {
                        playQuaterHour()
                    }
                }
            }
            lastMinuteCount = now
        }
    }

    private fun validateLiveMode() {
        val isLive = moment.isLive() && isPlay
        // The timer changes only when the live state flips, and on switching on, reflectLiveTime
        // runs at once to record the current minute.
        if (liveTimer.isRunning != isLive) {
            if (isLive) liveTimer.start() else liveTimer.stop()
            if (isLive) {
                liveTimer.event.addListener(liveTick)
                reflectLiveTime()
            } else {
                liveTimer.event.removeListener(liveTick)
            }
        }
    }

    private val liveTick: EventListener<Event> = EventListener {
        reflectLiveTime()
    }

    fun dispose() {
        chimesScript?.cancel()
        chimesScript = null
        pool.dispose()
        if (liveTimer.isRunning) {
            liveTimer.event.removeListener(liveTick)
        }
        moment.onChange.removeListener(onMomentChange)
    }

    fun playCuckoo() {
        startSound("cuckoo_chime_1", 1f)
    }

    fun playHour(hour: Int) {
        // Cancels any running chime so only one script plays at a time; hour 0 or 12 gives 12
        // strikes, and hours 12 and 20 add a 2000 ms melody.
        chimesScript?.cancel()
        val script = ChimesScript(this)
        chimesScript = script
        val num = hour % 12
        script.strikeCount = if (num == 0) 12 else num
        script.melodyName = null
        if (hour ==12 ||hour == 20) {
            script.melodyName = "chimes_melody"
            script.melodyMs = 2000f
        }
        script.start()
        script.isPlay = isPlay
    }

    /**
     * Activate/deactivate chime sounds, including live time scheme
     */
    fun setPlay(value: Boolean) {
        if (isPlay == value) return
        isPlay = value
        validateLiveMode()
        pool.setMuted(!isPlay)
        chimesScript?.isPlay = isPlay
    }

    @JvmOverloads
    fun startSound(name: String, volumeFactor: Float = 1f) {
        // Every name is looked up under the yolib/ prefix and played at half of the given factor
        // times volumeFactor.
        pool.playSound("yolib/" + name, volumeFactor * 0.5f * this.volumeFactor, 0f, 0)
    }
}
