/*
 * Shows one day in the clock panel: a date title, a forecast temperature interpolated for the
 * tile's moment and a weather icon, or, for today's tile, a weekday title and a translated "Today"
 * label. Content is rebuilt lazily: weather-model changes, becoming visible and requestUpdate set
 * isContentDirty and invalidate, and doLayout rebuilds the content before it sets padding and
 * colors. The tile listens to the panel model and to pointer motion only while it has a parent and
 * is visible, and it recolors on each ticker event while on stage. A press followed by a release
 * inside the tile moves the panel's moment to this tile's day and reports the selection to the
 * panel.
 */
package galnorel

import app.sound.TimeFormat
import app.landscape.stage.LandscapeStage
import app.weather.icon.WeatherIconView
import color.ColorConverter
import color.ColorTransformUtil
import app.state.Devices
import font.FontStyleFactory
import font.TextField
import font.TextStyle
import app.locale.DateNames
import app.locale.Localizer
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import app.ui.UiControl
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.time.Moment
import rs.lib.mp.ui.BaseTile
import ui.scroll.DebugContainer
import layout.DebugLayout
import units.UnitSettings
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.location.weather.ForecastWeather
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherInterval
import yo.lib.mp.model.weather.icon.WeatherIcon
import yo.lib.mp.model.weather.part.WeatherNumber

class DayTile(private val panel: ClockView): BaseTile(DebugContainer(createLayout())) {

    private var faded = false

    private val motionListener = object : EventListener<PixiEvent> {
        override fun onEvent(value: PixiEvent?) {
            // Bubbling is turned on before the interactive check, so events still propagate to
            // ancestors when the panel ignores them.
            val v = value as PixiEvent
            v.bubbles = true
            if (!panel.isInteractive) return

            if (v.isDownEvent()) {
                onPressed(v)
            } else if (v.isMoveEvent()) {
                onMove(v)
            } else if (v.isReleaseEvent()) {
                onReleased(v)
            }
        }
    }
    /**
     * Registered on the stage ticker between doStageAdded and doStageRemoved, so colors follow
     * hover and theme state on each tick without waiting for a layout.
     */
    private val stageListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            updateColors()
        }
    }
    /**
     * Set by any trigger that makes the shown weather stale and cleared in doLayout just before
     * updateContent, so several triggers between layouts cause only one rebuild.
     */
    private var isContentDirty = false
    val moment = Moment()
    private lateinit var titleLabel: TextField
    private lateinit var temperatureLabel: TextField
    private lateinit var weatherIcon: WeatherIconView
    private lateinit var hackContentLayout: DebugLayout
    private lateinit var limitedWeatherStub: DisplayObject
    var selected = false
        set(value) {
            if (field == value) return
            field = value
            selectionUnderline.setVisible(!value)
            invalidateAll()
        }

    private var isHighlighted = false

    private lateinit var selectionUnderline: ColorQuad
    /**
     * Only deltas that touch everything or the weather rebuild the content; other location changes
     * are ignored.
     */
    private val weatherListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            val delta = (value as DeltaEvent).delta as LocationDelta
            if (delta.all || delta.weather != null) {
                isContentDirty = true
                invalidateAll()
            }
        }
    }
    /**
     * Records whether the model and motion listeners are attached, so updateWeatherListener adds
     * and removes them only on a real change.
     */
    private var onStage = false

    private var currentWeather: MomentWeather? = null
    var today = false

    override fun getTileId(): String {
        return "DayTile"
    }

    lateinit var mediumFontStyle: TextStyle
    lateinit var smallFontStyle: TextStyle
    private var downPoint: PointF2? = null
    private var hitSprite: DisplayObject? = null
    private var hoverSkin: DisplayContainer? = null
    /**
     * A single shared number that interpolatedTemperature overwrites on every call.
     */
    private val temperatureValue = WeatherNumber()

    init {
        name = "dayTile"
        isInteractive = true
        buttonMode = true
    }


    /**
     * Today's tile puts the panel moment back into live mode; any other tile pins it to this
     * tile's local day. The moment is applied before the panel is told, so the panel already sees
     * the new time when onTileSelected runs.
     */
    private fun selectDay() {
        if (today) {
            panel.moment.goLive()
            panel.moment.apply()
        } else {
            panel.moment.setLocalDay(moment.getLocalDay())
            panel.moment.apply()
        }
        panel.onTileSelected(this)
    }


    /**
     * Needs the stage for its atlas, so it can only run after the tile is on stage, as in doInit.
     */
    private fun createLockStub(): DisplayObject {
        var texture = requireStage().getAtlas().getRegion("lock")
        val dob: DisplayObject = TextureSprite(texture)
        val ct = dob.requestColorTransform()
        // dimmed lock icon
        ColorTransformUtil.setBrightness(ct, .2f)
        dob.applyColorTransform()
        return dob
    }


    /**
     * Returns the temperature at the tile's moment, interpolated towards the next interval.
     * Returns NaN when the weather is limited or the interval is unknown.
     */
    private fun interpolatedTemperature(interval: WeatherInterval?): Float {
        if (limited) return Float.NaN
        if (interval == null) {
            return Float.NaN
        }
        val temperature = temperatureValue
        temperature.setContent(interval.weather.temperature)
        val next = interval.next
        // Without a next interval the interval's own temperature is returned unchanged. Otherwise
        // the value is blended linearly by position in the interval: start 1000, end 4000, moment
        // 2500 gives rat 0.5, so 10 and a next value of 16 yield 13. A moment outside the interval
        // gives a ratio below 0 or above 1 and extrapolates.
        if (next != null) {
            val w = moment.getGmt()
            val rat = (w - interval.start).toFloat() / (interval.end - interval.start)
            temperature.value += (next.weather.temperature.value - temperature.value) * rat
        }
        return temperature.value
    }

    private fun formatDate(d: Long): String {
        return DateNames.formatDate(d, Localizer.getLanguage(Localizer.getLocale()))
    }

    var limited = false

    private fun onPressed(v: PixiEvent) {
        downPoint = PointF2(v.getX(), v.getY())
        isPressed = true
    }

    private fun onMove(v: PixiEvent) {
    }

    /**
     * The panel hears about every release that follows a press, even one that ends outside the
     * tile; only a hit release with a button other than 3 selects the day.
     */
    private fun onReleased(v: PixiEvent) {
        if (!isPressed) return
        isPressed = false
        panel.onTileReleased(this)
        if (!isHit()) return
        if (v.getButton() == 3) return
        selectDay()
    }






    /**
     * A visibility change can attach or detach the listeners, so it always goes through
     * updateWeatherListener.
     */
    override fun setVisible(b: Boolean) {
        if (isVisible() == b) return
        super.setVisible(b)
        updateWeatherListener()
    }

    private fun updateWeatherListener() {
        // The tile counts as on stage only when it has a parent and is visible.
        val v = if (parent != null && isVisible()) true else false
        if (onStage == v) return
        onStage = v
        if (v) {
            panel.model.onChange.add(weatherListener)
            addMotionListener()
            // Content is marked dirty on attach because weather changes made while detached were
            // not heard.
            isContentDirty = true
            invalidateAll()
        } else {
            panel.model.onChange.remove(weatherListener)
            removeMotionListener()
        }
    }

    /**
     * Priority order: the hover skin while hovered, then the hoverSkin field while pressed or
     * selected and the panel is selectable, then hitSprite while pressed or selected, else the
     * default skin.
     */
    override fun getSkin(): DisplayObject {
        val isHighlighted = isPressed || selected
        val hoverSkin: DisplayObject? = getHoverSkin()
        if (isHovered() && hoverSkin != null ) return hoverSkin
        val selectSkin: DisplayObject? = this.hoverSkin
        var pressedSkin: DisplayObject? = hitSprite
        if (isHighlighted && selectSkin != null && panel.isSelectable()) return selectSkin
        if (!isHighlighted || pressedSkin == null) {
            pressedSkin = checkNotNull(getDefaultSkin())
        }
        return pressedSkin
    }


    private fun updateColors() {
        // Returning here keeps requireStage from being reached when the ticker or layout runs
        // without a stage.
        if (stage == null) return
        val theme = requireStage().uiManager
        val day = moment.getLocalDay()

        val bg = getTitleLabel()

        var labelColor: Int = theme.getColor("minorColor")
        var bgColor: Int = theme.getColor("backgroundColor")
        var alpha = theme.getAlpha("alpha")
        if (panel.model.requireInfo().isWeekend(day)) {
            ColorConverter.rgbToHsl(bgColor, panel.timeColors)
            ColorConverter.rgbToHsl(labelColor, panel.timeColors)
            panel.timeColors.hue = .02f
            panel.timeColors.saturation = .6f
            panel.timeColors.lightness = .9f
            // weekend days get a fixed highlight color
            labelColor = 0xfedc8a
        }
        if (isHovered()) {
            labelColor = hoverColor
            alpha = 1f

        }

        // A disabled world halves each alpha; hover forces full alpha first, so a hovered disabled
        // title ends at 0.5.
        if (!isWorldEnabled()) alpha *= .5f

        bg.setColor(labelColor)
        bg.setAlpha(alpha)

        val forecast = getTemperatureLabel()
        var textColor: Int = theme.getColor("minorColor")
        alpha = theme.getAlpha("alpha")
        if (isHovered()) {
            textColor = hoverColor
            alpha = 1f
        }

        if (!isWorldEnabled()) alpha *= .5f

        forecast.setColor(textColor)
        forecast.setAlpha(alpha)

        // The icon always draws white and is 10% more transparent than the labels: a theme alpha
        // of 0.8 with a disabled world gives 0.8 × 0.9 × 0.5 = 0.36.
        alpha = theme.getAlpha("alpha") * .9f
        if (!isWorldEnabled()) alpha *= .5f
        var icon = weatherIcon
        icon.setColor(0xffffff)
        icon.setAlpha(alpha)
    }

    private fun updateContent() {
        if (today) {
            updateTodayContent()
        } else {
            updateForecast()
        }
    }

    /**
     * A moment with no matching forecast interval leaves currentWeather null, which hides both the
     * temperature and the icon.
     */
    private fun updateForecast() {
        var weather = panel.model.weather
        var forecast: ForecastWeather = weather.forecast
        currentWeather = null

        var ts = moment.getGmt()
        var interval = forecast.findForecastIntervalForGmt(ts)
        if (interval != null) {
            currentWeather = interval.weather
        }
        val day = moment.getLocalDay()
        getTitleLabel().setText(formatDate(day))
        updateTemperature(interval)

        updateWeatherIcon()

        // limitedWeatherStub is created only for tiles that are not today, and this method runs
        // only for those tiles, so the lateinit field is set here.
        limitedWeatherStub.setVisible(limited)
        checkNotNull(getContainer()).invalidate()
        (limitedWeatherStub.parent as DebugContainer).invalidate()
    }

    /**
     * The label is hidden when the value is NaN or the weather is limited, and the old text is
     * left in place.
     */
    private fun updateTemperature(interval: WeatherInterval?) {
        val temperatureLabel = temperatureLabel
        val f = interpolatedTemperature(interval)
        val hasTemperature = !f.isNaN() && !limited
        temperatureLabel.setVisible(hasTemperature)
        if (!hasTemperature) return

        var tsf = UnitSettings.formatValue("temperature", f, false)
        // A degree sign is appended only when the unit system reports that it has no degree symbol
        // of its own.
        if (UnitSettings.getUnitSystem().hasDegreeSymbol()) {
        } else {
            tsf += "°"
        }
        temperatureLabel.setText(tsf)
        (temperatureLabel.parent as UiControl).invalidate()
    }

    private fun updateWeatherIcon() {
        var icon = weatherIcon
        var hasIcon = !limited && currentWeather != null
        icon.setVisible(hasIcon)
        if (!hasIcon) return
        icon.updateFromWeather(checkNotNull(currentWeather), false)
        // Precipitation icons get a NaN probability passed to them.
        if (WeatherIcon.isPrecipitation(icon.iconIndex)) icon.setPrecipitationProbability(Float.NaN)
        var parent: UiControl = icon.parent as UiControl
        parent.invalidate()
    }

    /**
     * Builds the title from the long weekday name and the day of month; getDayOfWeek is treated as
     * one-based, so 1 reads longDayNames[0].
     */
    private fun updateTodayContent() {
        val scale = requireStage().uiManager.dpiScale
        val nW = moment.getLocalDay()

        val dateTitle: String
        val temperatureTitle = "" + TimeFormat.getDayOfMonth(nW)
        val buildDate = TimeFormat.getDayOfWeek(nW)
        val locale = Localizer.getLanguage(Localizer.getLocale())


        dateTitle = DateNames.longDayNames.get(buildDate - 1)
        var buildTitle: String = TimeFormat.formatDayTitle(dateTitle, temperatureTitle, locale)
        // For "fa" and "ar" the result of formatDayTitle is replaced by the plain "weekday day"
        // order.
        if (locale == "fa" || locale == "ar") {
            buildTitle = "${dateTitle} $temperatureTitle"

        }


        hackContentLayout.setPadding(2.5f * scale)
        titleLabel.x = 0f
        titleLabel.setText(buildTitle)
        weatherIcon.setVisible(false)
        (titleLabel.parent as UiControl).invalidate()
        checkNotNull(getContainer()).invalidate()

        // The temperature label shows the word "Today" on this tile, since today's tile has no
        // forecast value.
        temperatureLabel.setText(Localizer.translate("Today"))
    }

    fun requestUpdate() {
        isContentDirty = true
        invalidate()
    }

    /**
     * The model listener is removed only if updateWeatherListener attached it; the motion listener
     * is removed either way.
     */
    override fun doDispose() {
        if (onStage) {
            panel.model.onChange.remove(weatherListener)
        }
        removeMotionListener()
        currentWeather = null
    }


    /**
     * Needs mediumFontStyle, smallFontStyle and today to be set before it runs, because they pick
     * the fonts and decide whether the lock stub is built. The title goes into the tile's own
     * container; the icon, temperature label and lock stub go into the nested "hc" container that
     * doLayout pads.
     */
    override fun doInit() {
        val scale = requireStage().uiManager.dpiScale
        var container = getContainer() as DebugContainer
        var layout = container.layout as DebugLayout
        layout.setPadding(panel.padding.toFloat())

        val labelFormat: TextStyle
        labelFormat = if (Devices.isPhone()) mediumFontStyle else smallFontStyle

        val bigTitle = FontStyleFactory.create(labelFormat)
        bigTitle.name = "title"
        titleLabel = bigTitle
        checkNotNull(getContainer()).addChild(bigTitle)

        val hackContent = DebugLayout()
        val hackC = DebugContainer(hackContent)
        hackC.name = "hc"

        hackContent.setPadding(0f)
        hackContent.setGap(0f)
        hackContent.setAlign(DebugLayout.CENTER)

        hackContentLayout = hackContent

        container.addChild(hackC)


        val icon = WeatherIconView(panel.landscape.getIconTextures())
        icon.name = "sky_icon"

        weatherIcon = icon


        hackC.addChild(weatherIcon)


        // Today's temperature label uses the small font except on phones; other tiles always use
        // the medium one.
        val style = if (today && !Devices.isPhone()) smallFontStyle else mediumFontStyle
        val temperatureLabel = FontStyleFactory.create(style)
        temperatureLabel.name = "temperature"
        this.temperatureLabel = temperatureLabel


        // With scale 2 the pivot becomes floor(-10.0) = -10.
        if (today && !Devices.isLargeScreen()) temperatureLabel.setPivotY(Math.floor(-5 * scale.toDouble()).toFloat())
        hackC.addChild(temperatureLabel)

        selectionUnderline = ColorQuad()
        selectionUnderline.setColor(0xffffff)
        selectionUnderline.setAlpha(.5f)
        selectionUnderline.setHeight(3f * scale)


        if (!today) {
            val stub = createLockStub()
            limitedWeatherStub = stub
            hackC.addChild(stub)
        }
        isContentDirty = true
        invalidateAll()
    }

    /**
     * updateContent runs before the padding and colors are set so that super.doLayout measures the
     * new text and icon.
     */
    override fun doLayout() {
        if (isContentDirty) {
            isContentDirty = false
            updateContent()
        }
        val stage = requireStage()
        val scale = stage.uiManager.dpiScale
        // With scale 2 the top padding is 8, or 14 on a TV that is not a large screen.
        var desiredContentTopPadding = 4f * scale
        if (!Devices.isLargeScreen() && Devices.isTv()) {
            desiredContentTopPadding = 7f * scale
        }
        hackContentLayout.setPaddingTop(desiredContentTopPadding)

        // Pins the underline to the bottom edge: height 60 and scale 2 give an underline 6 high at
        // y 54.
        selectionUnderline.setY(getHeight() - selectionUnderline.getHeight())
        selectionUnderline.setWidth(getWidth())
        updateColors()
        super.doLayout()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updateWeatherListener()
        requireStage().uiManager.getTicker().add(stageListener)
    }

    override fun doStageRemoved() {
        requireStage().uiManager.getTicker().remove(stageListener)
        updateWeatherListener()
        super.doStageRemoved()
    }

    /**
     * A drag cancels the press, so the release that follows does not select the day.
     */
    override fun dragged() {
        super.dragged()
        isPressed = false
    }

    fun getTitleLabel(): TextField {
        return titleLabel
    }

    fun getTemperatureLabel(): TextField {
        return temperatureLabel
    }

    private fun addMotionListener() {
        getOnMotion().add(motionListener)
    }


    private fun removeMotionListener() {
        getOnMotion().remove(motionListener)
    }

    fun setHighlighted(b: Boolean) {
        isHighlighted = b
    }

    fun setFaded(b: Boolean) {
        faded = b
    }

    /**
     * The identity check skips a skin invalidation when the same sprite is passed again.
     */
    fun setHitSprite(dob: DisplayObject) {
        if (hitSprite === dob) return
        hitSprite = dob
        invalidateSkin()
    }

    override fun setWorldEnabled(b: Boolean) {
        super.setWorldEnabled(b)
        panel.setWorldEnabledTile(b)
    }

    override fun isVisible(): Boolean {
        return super.isVisible()
    }

    /**
     * Validation is skipped while hidden, so dirty content waits until the tile is shown.
     */
    override fun validate() {
        if (!isVisible()) return
        super.validate()
    }

    override fun isHovered(): Boolean {
        return super.isHovered()
    }

    companion object {
        private fun createLayout(): DebugLayout {
            val layout = DebugLayout()
            layout.setHorizontalAlign(5)
            layout.setAlign(DebugLayout.CENTER)
            return layout
        }
    }


}
