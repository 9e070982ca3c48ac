package app.weather.widget

import app.indicator.ArrowIndicator
import font.TextField
import layout.DebugLayout
import layout.HorizontalLayout
import ui.scroll.DebugContainer

/**
 * The wind line of the inspector: the direction arrow, then the direction, the speed and its unit,
 * in one row.
 */
class WindView(inspector: WeatherInspector) : DebugContainer(HorizontalLayout()) {
    val arrow: ArrowIndicator
    val directionText: TextField = inspector.findTextField("[windDirection]")
    val speedText: TextField = inspector.findTextField("[windSpeed]")
    val unitText: TextField = inspector.findTextField("[windUnit]")

    init {
        val stage = inspector.requireStage()
        arrow = ArrowIndicator(stage.getAtlas().getSprite("arrow1").apply { setSizeMode(2) })
        (layout as HorizontalLayout).setGap(4 * stage.uiManager.dpiScale)
        (layout as HorizontalLayout).setVerticalAlign(DebugLayout.CENTER)
        name = "wind"
        addChild(arrow)
        addChild(directionText)
        addChild(speedText)
        addChild(unitText)
    }
}
