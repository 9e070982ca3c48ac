package galnorel

import app.landscape.stage.LandscapeStage
import app.sound.MidnightTicker
import app.sound.TimeFormat
import app.ui.UiControl
import color.HslColor
import geometry.HudWidget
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

    /** The gap between two tiles, and the margin left and right of the row, in pixels. */
    var spacing = 0
    var margin = 0

    /** Room the panel keeps under its tiles, in pixels. */
    private var bottomPadding = 0f

    /** The layout the HUD gives the panel: portrait or landscape, compact or not. */
    var isPortrait = false
        private set
    var isCompact = true
        private set

    /** The time bar that shows the picked day's hours, on the tablet screen. */
    var forecastTarget: HudWidget? = null
        private set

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
    private val tiles = ArrayList<DayTile>()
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
    }

    override fun getStyleName(): String = "ForecastPanel"

    /**
     * The stage the panel draws on, which holds the weather icons its tiles show.
     */
    val landscape: LandscapeStage
        get() = requireStage() as LandscapeStage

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

    fun setBottomPadding(value: Float) {
        if (bottomPadding == value) return
        bottomPadding = value
        invalidateLayout()
    }

    /** The line under the tiles. */
    fun setTimeVisible(value: Boolean) {
        header.setVisible(value)
    }

    fun setPortrait(value: Boolean) {
        if (isPortrait == value) return
        isPortrait = value
        invalidateLayout()
    }

    fun setCompact(value: Boolean) {
        if (isCompact == value) return
        isCompact = value
        invalidateLayout()
    }

    fun setForecastTarget(timeBar: HudWidget?) {
        forecastTarget = timeBar
    }

    fun setLimitedDaysCount(n: Int) {
        if (limitedDaysCount == n) return
        limitedDaysCount = n
        updateView()
    }

    fun updateView() {
        updateTiles()
        invalidateLayout()
        selectedTile?.invalidateAll()
    }

    /**
     * One tile a day from today to the last day of the forecast (today alone without one); each
     * keeps the panel moment's time of day on its own day, and the tile of the panel's day is the
     * selected one. Days past the limited days count are locked.
     */
    private fun updateTiles() {
        if (stage == null) return
        val count = dayCount()
        while (tiles.size > count) {
            val tile = tiles.removeAt(tiles.size - 1)
            removeChild(tile)
            tile.dispose()
        }
        while (tiles.size < count) {
            val tile = DayTile(this)
            tile.today = tiles.isEmpty()
            tiles.add(tile)
            // Below the header's line.
            addChildAt(tile, tiles.size - 1)
        }
        val selectedDay = moment.getLocalDay()
        for (i in tiles.indices) {
            val tile = tiles[i]
            tile.moment.assign(moment)
            tile.moment.setTimeZone(model.timeZone)
            tile.moment.setLocalDay(todayDate + i * TimeFormat.DAY_MS)
            tile.moment.apply()
            tile.limited = limitedDaysCount != -1 && i >= limitedDaysCount
            tile.selected = tile.moment.getLocalDay() == selectedDay
            if (tile.selected) selectedTile = tile
            tile.requestUpdate()
        }
    }

    private fun dayCount(): Int {
        val range = model.weather.forecast.gmtRange ?: return 1
        val lastDay = TimeFormat.dayStart(TimeFormat.toLocalTime(range.last, model.timeZone))
        return ((lastDay - todayDate) / TimeFormat.DAY_MS + 1).toInt().coerceIn(1, MAX_DAYS)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // The header reads the stage's scale when it is added, so it joins once the panel is on
        // the stage.
        if (header.parent == null) addChild(header)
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
        val tilesHeight = if (explicitHeight.isNaN()) height else explicitHeight
        if (tiles.isNotEmpty()) {
            val n = tiles.size
            val tileWidth = (width - 2 * margin - spacing * (n - 1)) / n
            for (i in tiles.indices) {
                val tile = tiles[i]
                tile.x = margin + i * (tileWidth + spacing)
                tile.y = 0f
                tile.setSize(tileWidth, tilesHeight)
            }
        }
        if (bottomPadding > 0f) updateSize(width, tilesHeight + bottomPadding, false)
        header.layout()
    }

    companion object {
        /** The most days the panel shows. */
        private const val MAX_DAYS = 10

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
