/*
 * Decides how many windows of a building are lit and when the lit set shifts. Setting locationInfo
 * or moment runs reflectMoment. On a new calendar day it stores the date and weekday and
 * recomputes civil twilight rise and set, then it updates the lit count and schedules the switch
 * timer. Each switch tick recomputes the count for live moments, advances the sheet's room offset
 * and reschedules. The 60000 ms timer reruns reflectMoment, and static render ticks while on stage
 * recompute the count; setPlay enables or disables both timers.
 */
package yo.lib.gl.effects.building.lights

import astro.SunRiseSet
import app.diagnostics.CrashReporter
import util.NumberUtils
import random.RandomSource
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.time.Moment
import app.sound.DelayTimer
import app.sound.TimeFormat
import yo.lib.mp.model.location.LocationInfo

class BuildingLights : DisplayContainer {


    @JvmField
    val windowSheet: BuildingWindowSheet
    /**
     * Null until a location is set; updateRooms does nothing while it is null.
     */
    private var civilianRiseSet: SunRiseSet? = null
    private var timer = DelayTimer(1000, 1)
    private var liveTimer = DelayTimer(60000, 1)
    private var play = false

    var locationInfo: LocationInfo? = null
        set(value) {
            val oldLi = field
            // Only a change of id counts, so a different object with the same id is ignored.
            if (oldLi?.id == value?.id) return
            field = value

            reflectMoment()

            updateCivilianRiseSet()
            // getRealHour requires a moment, so rooms are only updated once one exists.
            if (moment != null) updateRooms()
        }

    var moment: Moment? = null
        set(value) {
            if (field === value) return
            // Moves the change listener to the new moment, then reflects it at once.
            field?.onChange?.remove(onMomentChange)
            field = value
            value?.onChange?.add(onMomentChange)
            onMomentChange()
        }
    @JvmField
    var type = TYPE_DWELLING

    /**
     * Time date for which current rise set data was taken
     */
    private var date = 0L
    /**
     * Weekday from TimeFormat.getDayOfWeek; day 1 shifts the business hours below.
     */
    private var day = Float.NaN
    private var timeAverageSleep: Float = Float.NaN
    private var timeAverageWake: Float = Float.NaN

    private val tickUpdate = object: EventListener<Event> {
        override fun onEvent(event: Event) {
            val moment = this@BuildingLights.moment ?: return
            // Only live moments recompute the count on a tick; the room offset still advances.
            if (moment.isLive()) {
                updateRooms()
            }
            switchLights(1)
            scheduleTick()
        }
    }

    private val tickLive = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            reflectMoment()
        }
    }

    constructor(windowCount: Int) {
        windowSheet = BuildingWindowSheet(windowCount)
        addChild(windowSheet)
        timer.onTick.add(tickUpdate)
        liveTimer.onTick.add(tickLive)
    }

    private fun getRealHour(): Float {
        return checkNotNull(moment).getLocalRealHour()
    }


    private fun getTimeAverageSleep(): Float {
        if (!timeAverageSleep.isNaN()) return timeAverageSleep
        // Business buildings go dark at 18, or 17 when day is 1; dwellings at 22.5.
        return if (type == TYPE_BUSINESS) if (day == 1f) TIME_BUSINESS_AVERAGE_END - 1 else TIME_BUSINESS_AVERAGE_END else TIME_AVERAGE_SLEEP
    }

    private fun getTimeAverageWake(): Float {
        if (!timeAverageWake.isNaN()) return timeAverageWake
        // Business buildings wake at 9, or 11 when day is 1; dwellings at 8.
        if (type == TYPE_BUSINESS) return if (day == 1f) TIME_BUSINESS_AVERAGE_START + 2 else TIME_BUSINESS_AVERAGE_START
        return TIME_AVERAGE_WAKE
    }

    private fun reflectMoment() {
        if (locationInfo == null) return
        val moment = moment ?: return
        val ldate = moment.getLocalTimeMs()
        // A zero local time is reported and ignored, leaving the lights unchanged.
        if (ldate == 0L) {
            CrashReporter.report(IllegalStateException("date is NaN"))
            return
        }
        // Twilight times are recomputed only when the calendar day changes, and they use the
        // stored date.
        if (TimeFormat.dayStart(date) != TimeFormat.dayStart(ldate)) {
            date = ldate
            day = TimeFormat.getDayOfWeek(ldate).toFloat()
            updateCivilianRiseSet()
        }
        updateRooms()
        scheduleTick()
    }

    private fun scheduleTick() {
        val roomCount = windowSheet.roomLitCount
        var delay: Long = 0
        if (roomCount != 0) {
            // The delay is random below 10 minutes divided by the lit count, so more lit rooms
            // switch more often: 20 lit rooms give up to 30 seconds.
            delay = (RandomSource.nextFloat() * (10 * 60 * 1000 / roomCount)).toLong()
        }
        // No lit rooms, or a zero draw, falls back to 5 minutes.
        if (delay == 0L) delay = (60 * 5 * 1000).toLong()
        timer.setDelay(delay)
        timer.reset()
        timer.start()
    }

    private fun updateCivilianRiseSet() {
        locationInfo?.let {
            civilianRiseSet = SunRiseSet(it.earthPosition, date, it.timeZone, "civilianTwilight")
        }
    }

    private fun updateRooms() {
        val civilianRiseSet = civilianRiseSet ?: return
        // lightPercent covers the night from set to rise; sleepPercent covers the awake span
        // between wake and sleep times.
        var lightPercent = computeLightPercent(getRealHour(), civilianRiseSet.getSetHour().toFloat(), civilianRiseSet.getRiseHour().toFloat(), this.riseSetRadius)
        var sleepPercent = computeLightPercent(getRealHour(), getTimeAverageWake(), getTimeAverageSleep(), SLEEP_WAKE_RADIUS)
        // At least a tenth of the night light stays on however late it is.
        sleepPercent = Math.max(0.1f, sleepPercent)
        var p = sleepPercent
        if (type == TYPE_DWELLING) p = Math.min(p, 0.4f)
        // For 50 windows at full night with the dwelling cap of 0.4, 20 rooms are lit.
        val count = NumberUtils.round(windowSheet.windowCount * (lightPercent * p))
        windowSheet.roomLitCount = count.toInt()
    }

    fun setPlay(value: Boolean) {
        if (play == value) return
        play = value
        validateTimer()
    }

    fun getPlay(): Boolean {
        return play
    }

    private fun validateTimer() {
        timer.setEnabled(play)
        liveTimer.setEnabled(play)
    }

    /**
     * Clearing moment runs reflectMoment once more, which returns early because moment is null.
     */
    override fun doDispose() {
        moment?.onChange?.remove(onMomentChange)
        moment = null
        timer.stop()
        timer.onTick.remove(tickUpdate)
        liveTimer.stop()
        liveTimer.onTick.remove(tickLive)

    }

    fun updateAirColorTransform(vAir: FloatArray) {
        windowSheet.updateAirColorTransform(vAir)
    }

    /** Window phase 0...1 (0 of 100%) */
    private fun computeLightPercent(hour: Float, start: Float, end: Float, radius: Float): Float {
        // Widens the span by radius on each side and wraps past midnight, then ramps linearly over
        // 2 * radius at both edges. With set 20, rise 6 and radius 1.8333, the span becomes
        // 18.1667 to 31.8333; hour 2 maps to 26 and gives 1, while hour 19 gives 0.8333 / 3.6667,
        // about 0.23.
        var start = start
        var end = end
        start -= radius
        end += radius
        if (start < 0) {
            start += 24f
        }
        if (end < start) {
            end += 24f
        }
        var hour = hour
        if (hour < start) {
            hour += 24f
        }
        return if (start < hour && hour < end) {
            val toEnd = end - hour
            var safeZone = radius * 2
            if (toEnd < safeZone) {
                // blend in
                toEnd * 1f / safeZone
            } else {
                val fromStart = hour - start
                if (fromStart < safeZone) {
                    fromStart * 1f / safeZone
                } else 1f
            }
        } else 0f
    }

    private val riseSetRadius: Float
        get() = 1.8333333f

    /**
     * While on stage, each static render recomputes the lit count without rescheduling the timer.
     */
    private val onStaticRenderTick = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            updateRooms()
        }
    }

    private val onMomentChange = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            onMomentChange()
        }
    }

    private fun onMomentChange() {
        reflectMoment()
    }

    private fun switchLights(delta: Int) {
        // The offset reaches the shader as uRoomIndexOffset on the next render.
        windowSheet.roomIndexOffset += delta
    }

    override fun doBeforeChildrenDispose() {
        windowSheet.dispose()
    }

    override fun doStageAdded() {
        requireStage().renderer.getStaticRenderSignal().add(onStaticRenderTick)
    }

    override fun doStageRemoved() {
        requireStage().renderer.getStaticRenderSignal().remove(onStaticRenderTick)
    }

    companion object {
        private const val DEBUG_ON = false
        const val TYPE_DWELLING = 1
        const val TYPE_BUSINESS = 2

        protected const val SLEEP_WAKE_RADIUS = 2f

        protected const val TIME_AVERAGE_SLEEP = 22.5f
        protected const val TIME_AVERAGE_WAKE = 8f

        protected const val TIME_BUSINESS_AVERAGE_START = 9f
        protected const val TIME_BUSINESS_AVERAGE_END = 18f
    }
}
