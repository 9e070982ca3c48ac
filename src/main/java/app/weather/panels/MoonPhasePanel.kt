/*
 * Shows a localized moon phase percentage next to an arrow whose angle depends on whether the moon
 * is growing. build creates the container, text and arrow once. update, refresh and getView use
 * those lateinit fields, so they fail if build has not run first.
 */
package app.weather.panels

import app.indicator.ArrowIndicator
import rs.lib.mp.pixi.Stage
import font.TextField
import font.FontStyleFactory
import ui.scroll.DebugContainer
import app.locale.Localizer
import rs.lib.mp.pixi.DisplayObject
import layout.HorizontalLayout
import layout.DebugLayout
import kotlin.math.roundToInt

class MoonPhasePanel : WeatherPanelBase() {


    /**
     * The started flag turns repeat calls into no-ops, so the children are never added twice.
     */
    override fun build() {
        if (this.started) return
        this.started = true
        val layout = HorizontalLayout()
        layout.setVerticalAlign(DebugLayout.CENTER)
        container = DebugContainer(layout)
        container.name = "moonPhase"
        txt = FontStyleFactory.create(getHost().getFontStyle())
        txt.alignment = 0
        container.addChild(txt)
        val arrowSprite = Stage.getInstance().getAtlas().getSprite("arrow1").apply {
            setSizeMode(2)
        }
        arrow = ArrowIndicator(arrowSprite)
        container.addChild(arrow)
    }

    private fun applyColors() {
        container.setColor(getHost().getTextColor())
        container.setAlpha(getHost().getTextAlpha())
    }


    override fun update() {
        val moonPhaseText = Localizer.localize("Moon Phase")
        var sunMoonState = getHost().momentModel.astro.getSunMoonState()

        // The phase is a fraction scaled to a whole percent: 0.456 becomes 45.6, rounds to 46 and
        // reads "46%".
        val phaseInPercent = (sunMoonState.moonPhase * 100f).roundToInt().toString() + "%"
        val moonPhaseValueString = "$moonPhaseText $phaseInPercent"

        txt.setText(moonPhaseValueString)

        // The angle is converted from degrees to radians. A growing moon uses -155, which gives
        // about -2.705; otherwise -25 gives about -0.436.
        arrow.setAngle(
            ((if (getHost().momentModel.day.isMoonGrowing) -155f else -25f)
                    * Math.PI / 180f).toFloat()
        )
        container.invalidate()
        applyColors()
    }

    override fun dispose() {
    }

    override fun getView(): DisplayObject {
        return container
    }

    override fun refresh() {
        applyColors()
    }

    private lateinit var txt: TextField
    private lateinit var arrow: ArrowIndicator
    private lateinit var container: DebugContainer
    private var started = false

    companion object {
    }
}
