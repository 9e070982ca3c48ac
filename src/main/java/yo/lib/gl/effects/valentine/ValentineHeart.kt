/*
 * Switches a heart decoration between its lit and unlit artwork by day and night. attach takes the
 * children named "light_on", "light_off" and "glow" from the given container and subscribes to
 * landscapeContext.onChange, and detach unsubscribes. Each change event picks the visible pieces
 * from isNight and tints them with the landscape light transform at myDistance. attach must
 * therefore come before any event, and nothing is updated until the first change arrives after
 * attach.
 */
package yo.lib.gl.effects.valentine

import observable.LandscapeContext
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject

class ValentineHeart(private val landscapeContext: LandscapeContext, private val myDistance: Float) {
    lateinit var container: DisplayContainer
    private lateinit var on: DisplayObject
    private lateinit var off: DisplayObject
    private lateinit var glow: DisplayObject

    fun attach(container: DisplayContainer) {
        this.container = container
        this.on = container.getChildByName("light_on")
        this.off = container.getChildByName("light_off")
        this.glow = container.getChildByName("glow")
        this.landscapeContext.onChange.add(this.onLandscapeContextChange)
    }

    fun detach() {
        this.landscapeContext.onChange.remove(this.onLandscapeContextChange)
    }

    // Shows the lit or the unlit heart and applies the landscape light to the visible parts
    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent?) {
            val value = landscapeContext.isNight
            on.setVisible(value)
            glow.setVisible(value)
            off.setVisible(!value)
            if (value) {
                // At night one transform, requested from on, is computed once and set on both on
                // and glow, so the glow matches the lit heart.
                val transform = on.requestColorTransform()
                landscapeContext.computeColorTransform(transform, myDistance, "light")
                on.setColorTransform(transform)
                on.applyColorTransform()
                glow.setColorTransform(transform)
                glow.applyColorTransform()
            } else {
                val transform2 = off.requestColorTransform()
                landscapeContext.computeColorTransform(transform2, myDistance, "light")
                off.setColorTransform(transform2)
                off.applyColorTransform()
            }
        }
    }
}
