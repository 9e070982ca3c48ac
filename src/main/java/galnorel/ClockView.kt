package galnorel

import app.sound.MidnightTicker
import app.ui.UiControl
import color.HslColor
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.time.Moment
import rs.lib.mp.ui.BaseTile
import yo.lib.mp.model.location.Location

/**
 * The forecast panel ("ForecastPanel" style): a row of day tiles for the location's days over a
 * thin line (TimeHeader). Picking a tile moves the panel's moment to that day, and the moment's
 * onChange tells the owner. Days past the limited days count are shown locked.
 */
class ClockView(val model: Location) : UiControl() {
    val moment = Moment()

    /** Inner padding of the tiles, in pixels. */
    var padding = 0

    /** Scratch colour for the tiles' colour work. */
    val timeColors = HslColor()

    /** The local day the panel takes for today, from the location's forecast. */
    private var todayDate = 0L

    /** Days that may be picked from today on; -1 for no limit. */
    private var limitedDaysCount = -1

    // The live time in the location's zone, whose midnight moves today on.
    private val todayMoment = Moment()
    private val header = TimeHeader(this)
    private var selectedTile: BaseTile? = null
    private var midnightTicker: MidnightTicker? = null

    private val momentListener = EventListener<Event> {
        threadController.post(ClockRefreshAction(this))
    }

    private val locationListener = EventListener<Event> {
        threadController.post(ClockRefreshActionAlt(this))
    }

    private val dayChangeListener = EventListener<Any?> {
        threadController.post(ClockSetTodayAction(this))
    }

    init {
        name = "clock"
        addChild(header)
    }

    override fun getStyleName(): String = "ForecastPanel"

    /** Tiles can be picked only while the panel is interactive. */
    fun isSelectable(): Boolean = isInteractive()

    fun onTileSelected(tile: BaseTile) {
        selectedTile = tile
        updateView()
    }

    /** A release ends the press of that tile, whether or not it selected a day. */
    fun onTileReleased(tile: BaseTile) {
        tile.isPressed = false
    }

    fun setWorldEnabledTile(b: Boolean) {
        // A tile that turns enabled enables the panel too, so its events reach the tile again.
        if (b && !isWorldEnabled()) setWorldEnabled(true)
    }

    fun setLimitedDaysCount(n: Int) {
        if (limitedDaysCount == n) return
        limitedDaysCount = n
        updateView()
    }

    fun updateView() {
        invalidateLayout()
        selectedTile?.invalidateAll()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        moment.onChange.add(momentListener)
        model.onChange.add(locationListener)
        val ticker = MidnightTicker(todayMoment)
        ticker.onDayChange.add(dayChangeListener)
        midnightTicker = ticker
        setTodayDate(this, model.weather.forecast.createTodayDate())
        refreshClock(this)
        updateView()
    }

    override fun doStageRemoved() {
        moment.onChange.remove(momentListener)
        model.onChange.remove(locationListener)
        midnightTicker?.dispose()
        midnightTicker = null
        super.doStageRemoved()
    }

    override fun doLayout() {
        header.layout()
    }

    companion object {
        /** Puts the clock's today into the location's time zone; a new day there moves today on. */
        fun refreshClock(clock: ClockView) {
            clock.todayMoment.setTimeZone(clock.model.timeZone)
            clock.todayMoment.apply()
        }

        fun setTodayDate(clock: ClockView, date: Long) {
            clock.todayDate = date
        }
    }
}
