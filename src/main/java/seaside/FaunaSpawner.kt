/*
 * Keeps sea creatures (YachtPart children) on the landscape in line with weather and time of day.
 * A LocalTimeMonitor created in doStart switches between wake at sunrise and sleep after sunset,
 * and weather gives a target count. When the target or the awake flag changes, every creature is
 * removed and, if awake, the full target is respawned; a DelayTimer then adds one creature per
 * tick until the target is reached.
 */
package seaside

import util.NumberUtils
import app.sound.DelayTimer
import app.sound.LocalTimeEvent
import app.sound.LocalTimeMonitor
import app.sound.TimeFormat
import app.util.FloatMath
import observable.LandscapeContextDelta
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.mp.gl.landscape.core.LandscapePart
import kotlin.math.abs

class FaunaSpawner : LandscapePart() {
    private var awake = false
    private var targetCount = 0

    private val ticker = DelayTimer(1000L, 1)
    /**
     * Index -1 picks a random variant. A child whose dob is null after being added is removed
     * again and null returned.
     */
    private fun spawnAnimal(index: Int): YachtPart? {
        val i = if (index == -1) randomSpawnCount() else index
        val child = YachtPart(i)
        add(child)

        return if (child.dob == null) {
            remove(child)
            null
        } else child
    }

    /**
     * Each tick adds one creature and recomputes the timer, which stops once the target is met.
     */
    private val spawnListener = EventListener<Event> {
        spawnAnimal(-1)?.launch()
        updateTimer()
    }

    private var dayCycle: LocalTimeMonitor? = null

    private val phaseListener: EventListener<LocalTimeEvent> = EventListener {
        update()
    }

    private fun calcTargetCount(): Int {
        // 1. calculate number of creatures for weather
        val weather = context.weather
        var temperature = weather.temperature.value
        // A missing temperature counts as 10 degrees; 0 or below gives no creatures, as does a
        // thunderstorm.
        if (temperature.isNaN()) temperature = 10f
        if (temperature <= 0) return 0
        val temperatureBasedTargetCount = NumberUtils.roundToInt(
            FloatMath.mapRange(temperature, 1f, 30f, 1f, 7f)
        )
        val isStorm = weather.sky.thunderstorm.have()
        val targetCount = if (isStorm) 0 else temperatureBasedTargetCount

        return targetCount
    }

    private val isWakePhase: Boolean
        get() = if (checkNotNull(dayCycle).currentStateName != "wake") false else targetCount != 0

    private fun spawnAll() {
        for (i in 0..<targetCount) {
            spawnAnimal(-1)?.launch(true)
        }
    }

    private fun updateTimer() {
        // Stopped first so every call either leaves the timer off or restarts it with a fresh
        // delay.
        val canWork = isPlay && awake && targetCount > children.size
        ticker.stop()
        if (!canWork) return

        // spawn interval grows as wind and scale shrink, split between the target creatures
        val coverDuration = 1 / abs(vectorScale * windForce) * 50
        val coverDurationMs = coverDuration * 1000
        val neededFrequencyMs = coverDurationMs / targetCount

        ticker.setDelay(neededFrequencyMs.toLong())
        ticker.reset()
        ticker.start()
    }

    private fun updateSchedule() {
        val sunRiseSetTime = context.day.getSunRiseSetTime()
        val sunrise = sunRiseSetTime.getRiseTime()
        val sunset = sunRiseSetTime.getSetTime()
        val states: MutableList<LocalTimeEvent> = ArrayList()
        if (sunrise != 0L && sunset != 0L) {
            // sleep state starts just after sunset, wake state at sunrise
            states.add(LocalTimeEvent(TimeFormat.hoursOfDay(TimeFormat.toLocalTime(sunset + 1, context.moment.getTimeZone())), "sleep"))
            states.add(LocalTimeEvent(TimeFormat.hoursOfDay(TimeFormat.toLocalTime(sunrise, context.moment.getTimeZone())), "wake"))
        }
        checkNotNull(dayCycle).setStates(states)
    }

    private fun update() {
        // 2. update target creatures
        val targetCount = calcTargetCount()
        val targetCountUpdated = this.targetCount != targetCount
        if (targetCountUpdated) this.targetCount = targetCount

        // 3. update awake state, which reads the new target count
        val awake = isWakePhase
        val awakeUpdated = this.awake != awake
        if (awakeUpdated) this.awake = awake


        // Any change rebuilds the whole set rather than adding or removing the difference.
        if (awakeUpdated || targetCountUpdated) {
            removeAll()
            if (awake) spawnAll()
            updateTimer()
        }
    }

    override fun doAttach() {
        updateSchedule()

        // 1. update target creatures
        targetCount = calcTargetCount()

        // 2. update awake flag
        awake = isWakePhase

        if (awake) spawnAll()

        checkNotNull(dayCycle).onStateChange.add(phaseListener)
        ticker.onTick.add(spawnListener)

        updateTimer()
    }

    override fun doDetach() {
        removeAll()
        checkNotNull(dayCycle).onStateChange.remove(phaseListener)
        ticker.onTick.remove(spawnListener)
        ticker.stop()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.weather) {
            updateSchedule()
            update()
        }
    }

    /**
     * Code "q" spawns one creature on demand, ignoring target and awake state.
     */
    override fun doSpecialEvent(code: String): Boolean {
        if (code == "q") {
            spawnAnimal(-1)?.launch()
            return true
        }

        return false
    }

    /**
     * Wind-based speed factor; the wind magnitude is kept at least 4.
     */
    val windForce: Float
        get() {
            var wind = context.windSpeed
            // Wind exactly 0 becomes -4, since only positive values map to 4.
            if (abs(wind) < 4) wind = if (wind > 0) 4f else -4f
            // Squares the magnitude but keeps the sign: wind 10 gives 5, wind -10 gives -5, wind 2
            // gives 0.8.
            return wind * abs(wind) * 0.05f
        }

    /**
     * Disposes the given creature and, while still short of the target, launches one replacement
     * at once.
     */
    fun replaceAnimal(child: YachtPart?) {
        child?.dispose()
        if (targetCount > children.size) spawnAnimal(-1)?.launch()
    }

    /**
     * Returns 2 with probability 0.2, 1 with 0.4, otherwise 0.
     */
    private fun randomSpawnCount(): Int {
        val r = Math.random().toFloat()
        if (r < 0.2f) return 2
        if (r < 0.6f) return 1
        return 0
    }

    override fun doDispose() {
        dayCycle?.dispose()
    }

    /**
     * Play state is part of the timer's run condition.
     */
    override fun doPlay(play: Boolean) {
        updateTimer()
    }

    override fun doStart() {
        dayCycle = LocalTimeMonitor(context.moment)
    }

    val sea: Sea
        get() = parent as Sea
}
