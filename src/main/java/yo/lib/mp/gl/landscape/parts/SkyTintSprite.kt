/*
 * Fills a color quad with a tint taken from the sky. While on stage it listens to the sky's
 * onChanged and recolors on each change. It uses the ambient color when the sky is overcast, and
 * otherwise the sky's alpha color at the sky's height.
 */
package yo.lib.mp.gl.landscape.parts

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.ColorQuad
import yo.lib.mp.gl.landscape.core.LandscapeView

class SkyTintSprite(private val landscapeView: LandscapeView) : ColorQuad() {
    private val eventListener = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            updateColor()
        }
    }

    private fun updateColor() {
        val sky = landscapeView.sky
        val color = if (sky.isOvercast()) {
            sky.getAmbientColor()
        } else {
            sky.getAlphaColor(sky.getHeight())
        }
        setColor(color)
    }

    override fun doStageAdded() {
        landscapeView.sky.onChanged.add(eventListener)
        // Colors at once, so the quad is right before the first sky change arrives.
        updateColor()
    }

    override fun doStageRemoved() {
        landscapeView.sky.onChanged.remove(eventListener)
    }
}
