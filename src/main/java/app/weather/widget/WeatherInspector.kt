package app.weather.widget

import app.indicator.IndicatorModel
import font.FontStyleFactory
import font.TextField
import font.TextStyle
import inspector.MomentPanel
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The phone's weather inspector: the weather of the moment model as a column of items, each a
 * BaseWeatherItem showing one value. Items find their text fields by name; a field is made on
 * first use in the value style. The items follow the model's changes while on stage.
 */
class WeatherInspector(momentModel: MomentModel) : MomentPanel(momentModel) {
    lateinit var labelStyle: TextStyle
    lateinit var valueStyle: TextStyle
    lateinit var temperatureStyle: TextStyle
    lateinit var timeStyle: TextStyle
    var textColor = 0xffffff
    /** A background copy (the wallpaper's): it only shows, as WeatherPanel.passive. */
    @JvmField
    var passive = false
    /** Whether changes may animate; the wallpaper's copy turns it off (the items set their values at once). */
    var isAnimated = true
    var backgroundSkin: DisplayObject? = null
        set(value) {
            field?.let { if (it.parent === this) removeChild(it) }
            field = value
            backdrop = value as? DisplayContainer
            if (value != null && isInitialized) addChildAt(value, 0)
            invalidate()
        }

    val textFieldStyle: TextStyle
        get() = temperatureStyle

    val multColor: Int
        get() = colorValue

    val moment: MomentModel
        get() = momentModel

    private val textFields = HashMap<String, TextField>()

    private val temperatureItem = TemperatureItem()

    private val weatherItems: List<BaseWeatherItem> = listOf(
        temperatureItem, DescriptionItem(), FeelsLikeItem(), WindItem(), PressureItem(),
        HumidityItem(), DewPointItem(), VisibilityItem(), UvIndexItem(), WaterTempItem(),
        SunriseItem(), SunsetItem(), DayLengthItem(), MoonPhaseWidget(), LocalTimeItem(),
        UpdateTimeItem(), ProviderLinkItem()
    )

    private val momentListener = EventListener<DeltaEvent> {
        update()
    }

    fun findTextField(name: String): TextField {
        return textFields.getOrPut(name) {
            FontStyleFactory.create(valueStyle).also { it.name = name }
        }
    }

    fun isOpen(): Boolean = isVisible && isShown()

    private fun update() {
        for (item in weatherItems) item.update()
        invalidate()
    }

    override fun doInit() {
        super.doInit()
        for (item in weatherItems) item.attach(this, scrolledContainer)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        momentModel.onChange.addListener(momentListener)
        update()
    }

    override fun doStageRemoved() {
        momentModel.onChange.removeListener(momentListener)
        super.doStageRemoved()
    }

    override fun doDispose() {
        // items are attached by doInit, which an inspector disposed before init never ran
        for (item in weatherItems) if (item.attached) item.detach()
        super.doDispose()
    }

    override fun onStyleChanged() {
        for (item in weatherItems) item.refresh()
    }

    override fun doLayout() {
        layoutContent()
    }

    override fun layoutContent() {
        if (!isInitialized) return
        scrolledContainer.setX(padding.toFloat())
        scrolledContainer.setY(padding.toFloat())
        scrolledContainer.validate()
        val w = scrolledContainer.width + 2 * padding
        val h = scrolledContainer.height + 2 * padding
        backgroundSkin?.let { (it as? rs.lib.mp.pixi.Sized)?.setSize(w, h) }
        updateSize(w, h, false)
    }

    /**
     * The big temperature label, which the sheet carries between this view and the mini view.
     */
    override fun createSkin(): TextField = temperatureItem.container as TextField

    override fun createModel(): IndicatorModel = IndicatorModel(momentModel)
}
