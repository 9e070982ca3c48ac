package yo.lib.mp.model.location.moment

import app.sound.DelayTimer
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.time.Moment
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.weather.MomentWeather

/**
 * A location at a moment: the moment follows the location's time zone, the weather is the one
 * [weatherController] picks for the moment, the sun and the moon stand where they are at that
 * moment, and the day is the moment's local day.
 * Changes are collected in a [MomentModelDelta] and dispatched by apply() on [onChange].
 */
class MomentModel(@JvmField val location: Location, @JvmField val name: String) {
    /**
     * A model of its own location, not yet selected.
     */
    constructor() : this(Location(LocationManager(), "moment"), "moment")

    @JvmField
    val onChange = Signal<DeltaEvent>()

    @JvmField
    val moment = Moment()

    @JvmField
    val weather = MomentWeather()

    val wind
        get() = weather.wind

    @JvmField
    val astro = MomentAstro(this)

    @JvmField
    val day = MomentDay(this)

    /** The sun and moon at the moment's place and time. */
    fun getSunMoonState() = astro.getSunMoonState()

    @JvmField
    val momentController = MomentController(this)

    @JvmField
    val weatherController = MomentWeatherController(this)

    var isDisposed = false
        private set

    private var delta: MomentModelDelta? = null

    private var enabled = true

    /**
     * While the moment is live the sun moves and the day turns without the moment changing.
     */
    private val liveTimer = DelayTimer(LIVE_TICK_MS)

    private val onLocationChange = EventListener<Event> { e ->
        val locationDelta = (e as DeltaEvent).delta as LocationDelta
        val d = requestDelta()
        d.location = locationDelta
        val infoChanged = locationDelta.all || locationDelta.info
        if (infoChanged) {
            moment.setTimeZone(location.timeZone)
            updateTimeDependent(true)
        }
        if (infoChanged || locationDelta.weather != null) {
            weatherController.update(true)
        }
        moment.apply()
        apply()
    }

    private val onMomentChange = EventListener<Event> {
        requestDelta().moment = true
        updateTimeDependent(false)
        weatherController.update(false)
        updateLiveTimer()
        apply()
    }

    private val onLiveTick = EventListener<Event> {
        if (!moment.isLive()) return@EventListener
        updateTimeDependent(false)
        apply()
    }

    init {
        moment.setTimeZone(location.timeZone)
        location.onChange.addListener(onLocationChange)
        moment.onChange.addListener(onMomentChange)
        liveTimer.onTick.addListener(onLiveTick)
        updateTimeDependent(true)
        weatherController.update(true)
        updateLiveTimer()
        delta = null
    }

    /**
     * Night is when the sun is below the horizon.
     */
    fun isNight(): Boolean = astro.sunMoonState.sun.elevation < 0.0

    fun requestDelta(): MomentModelDelta {
        return delta ?: MomentModelDelta().also { delta = it }
    }

    /**
     * Dispatches the collected delta, if any.
     */
    fun apply() {
        val d = delta ?: return
        // Cleared first, so that listeners which record changes start a new delta.
        delta = null
        onChange.dispatch(DeltaEvent(Event.changeType(), d))
    }

    /**
     * Computes everything again and marks all as changed; apply() tells the listeners.
     */
    fun invalidateAll() {
        moment.setTimeZone(location.timeZone)
        updateTimeDependent(true)
        weatherController.update(true)
        requestDelta().all = true
    }

    fun isEnabled(): Boolean = enabled

    /**
     * A disabled model's live clock stops (a page that is not shown); enabling it brings the time
     * and the weather up to date at once.
     */
    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        if (value) {
            updateTimeDependent(false)
            weatherController.update(false)
            apply()
        }
        updateLiveTimer()
    }

    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        momentController.dispose()
        liveTimer.dispose()
        location.onChange.removeListener(onLocationChange)
        moment.onChange.removeListener(onMomentChange)
    }

    private fun updateTimeDependent(force: Boolean) {
        if (astro.update()) {
            requestDelta().astro = true
        }
        if (day.update(force)) {
            requestDelta().day = true
        }
    }

    private fun updateLiveTimer() {
        if (moment.isLive() && !isDisposed && enabled) liveTimer.start() else liveTimer.stop()
    }

    override fun toString(): String = "MomentModel($name)"

    companion object {
        private const val LIVE_TICK_MS = 60 * 1000L
    }
}
