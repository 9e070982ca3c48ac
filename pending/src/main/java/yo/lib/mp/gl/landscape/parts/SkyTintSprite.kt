package yo.lib.mp.gl.landscape.parts

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.ColorQuad
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * A full quad tinted with the overcast color when the sky is overcast, and otherwise with the
 * layout color at full alpha.
 */
class SkyTintSprite(private val landscapeView: LandscapeView) : ColorQuad() {
    private val eventListener = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            updateColor()
        }
    }

    private fun updateColor() {
        val context = landscapeView.context
        val color = if (context.sky.sky.isOvercast) {
            context.overcastColor.color
        } else {
            landscapeView.viewLayout.colorWithAlpha(255)
        }
        setColor(color)
    }

    override fun doStageAdded() {
        // The listener is only registered while on stage, and updateColor runs at once so the
        // first frame is right.
        landscapeView.context.skyChange.add(eventListener)
        updateColor()
    }

    override fun doStageRemoved() {
        landscapeView.context.skyChange.remove(eventListener)
    }
}
