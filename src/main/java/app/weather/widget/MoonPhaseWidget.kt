/*
 * Shows the moon phase as a localized label with a percentage, next to a rotated arrow, in one
 * horizontal container. update rebuilds the text and the arrow angle, then reapplies the
 * inspector's color and alpha; refresh only reapplies color and alpha.
 */
package app.weather.widget

import ui.scroll.DebugContainer
import app.locale.Localizer
import app.indicator.ArrowIndicator
import layout.DebugLayout
import rs.lib.mp.pixi.DisplayObject
import kotlin.math.PI
import kotlin.math.roundToInt

/**
 * displays moon phase item
 */
class MoonPhaseWidget : BaseWeatherItem() {
    /**
     * Building the group reads valueText and arrow, so the first access to the group also triggers
     * their lazy lookups.
     */
    private val group by lazy {
        val layout = DebugLayout()
        layout.setMode(DebugLayout.HORIZONTAL)
        DebugContainer(layout).apply {
            name = "moonPhase"
            addChild(valueText)
            addChild(arrow)
        }
    }
    private val valueText by lazy { inspector.findTextField("[moonPhase]") }
    private val arrow by lazy {
        val arrow = inspector.requireStage().getAtlas().getSprite("arrow1")
        arrow.setSizeMode(2)
        ArrowIndicator(arrow)
    }

    override fun onAttach() {
    }

    override val container: DisplayObject
        get() = group

    override fun refresh() {
        applyColors()
    }

    private fun applyColors() {
        group.color = inspector.multColor
        group.alpha = inspector.alpha
    }

    override fun onDetach() {
    }

    override fun update() {
        val head = Localizer.translate("Moon Phase")
        // The phase fraction is scaled by 100 and rounded, so 0.437 becomes "44%".
        val tail = (inspector.momentModel.astro.getSunMoonState().moonPhase * 100).toFloat().roundToInt().toString() + "%"
        val s = "$head $tail"
        valueText.setText(s)
        // arrow angle in degrees, converted to radians
        arrow.rotation = ((if (inspector.momentModel.day.isMoonGrowing) -155f else -25f) * PI / 180f).toFloat()
        group.invalidate()
        applyColors()
    }

    companion object
}
