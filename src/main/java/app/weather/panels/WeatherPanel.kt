package app.weather.panels

import app.ui.UiControl
import font.TextStyle
import layout.DebugLayout
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Sized
import ui.scroll.DebugContainer
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The classic weather panel: the sections for the moment model's location and weather stacked in
 * a column over an optional background skin. Texts use subStyle (buttons mainStyle, the air
 * temperature temperatureStyle) in the UI manager's "color" and "alpha"; the sections follow the
 * model while on stage. A passive panel only shows.
 */
class WeatherPanel(val momentModel: MomentModel) : UiControl() {
    lateinit var mainStyle: TextStyle
    lateinit var subStyle: TextStyle
    lateinit var temperatureStyle: TextStyle
    @JvmField
    var passive = false
    var backgroundSkin: DisplayObject? = null
        set(value) {
            field?.let { if (it.parent === this) removeChild(it) }
            field = value
            if (value != null) addChildAt(value, 0)
            invalidate()
        }

    private val padding = 5f
    private val column = DebugContainer(DebugLayout())
    private val panels: List<WeatherPanelBase> = listOf(
        LocationPanel(), ConditionsButton(), TemperaturePanel(), FeelsLikePanel(), HumidityPanel(), DewPointPanel(),
        PressurePanel(), SunTimesPanel(), MoonPhasePanel()
    )

    private val momentListener = EventListener<DeltaEvent> {
        for (panel in panels) panel.update()
        invalidate()
    }

    private val themeListener = EventListener<Event> {
        for (panel in panels) panel.refresh()
    }

    // The skin's "ClassicInspector" handlers give the styles ("background": with its skin).
    override fun getStyleName(): String? = "ClassicInspector"

    fun getFontStyle(): TextStyle = subStyle

    fun getButtonFontStyle(): TextStyle = mainStyle

    fun getTextColor(): Int = requireStage().uiManager.getColor("color")

    fun getTextAlpha(): Float = requireStage().uiManager.getAlpha("alpha")

    override fun doInit() {
        addChild(column)
        for (panel in panels) {
            panel.setHost(this)
            panel.build()
            column.addChild(panel.getView())
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        momentModel.onChange.addListener(momentListener)
        requireStage().uiManager.getTicker().addListener(themeListener)
        for (panel in panels) panel.update()
    }

    override fun doStageRemoved() {
        momentModel.onChange.removeListener(momentListener)
        requireStage().uiManager.getTicker().removeListener(themeListener)
        super.doStageRemoved()
    }

    override fun doDispose() {
        for (panel in panels) panel.dispose()
        super.doDispose()
    }

    override fun doLayout() {
        column.setX(padding)
        column.setY(padding)
        column.validate()
        val w = column.width + 2 * padding
        val h = column.height + 2 * padding
        (backgroundSkin as? Sized)?.setSize(w, h)
        updateSize(w, h, false)
    }
}
