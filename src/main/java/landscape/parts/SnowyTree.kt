/*
 * A landscape tree part that, on notable date 1 outside winter, hides its body and shows a
 * PumpkinSprite in its place. doAttach finds the body, an optional snow layer and the pot, then
 * runs updateSnowState and updateLight. Context changes to day or light run these again. lightOn
 * records whether the sprite is present, so each add is paired with one remove.
 */
package landscape.parts

import color.createColorTransform
import kotlin.math.PI
import observable.LandscapeContextDelta
import pumpkin.landscape.PumpkinSprite
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.core.LandscapePart

class SnowyTree(name: String) : LandscapePart(name) {
    private var snowLayer: DisplayObject? = null
    private lateinit var body: DisplayObject
    private var pot: DisplayObject? = null
    private val colorTransform = createColorTransform()
    private var enabled = false
    private var lightOn = false
    private var snowEffect: PumpkinSprite? = null

    private fun addSnowEffect() {
        val mul = this.vectorScale
        val effect = PumpkinSprite(this.getView())
        // 0.3 * 1.5 = 0.45, times a random factor in [0.9, 1.1), gives a scale between 0.405 and
        // 0.495.
        effect.setScale((0.3 * 1.5 * (1 + (Math.random() - 0.5) * 0.1 * 2.0)).toFloat())
        effect.worldX = 0f
        effect.worldY = -18 * mul
        // (random - 0.5) * 20 gives an angle between -10 and 10 degrees, converted here to
        // radians.
        effect.rotation = ((Math.random() - 0.5) * 10 * 2.0 * PI / 180).toFloat()
        effect.distance = 225f
        this.container.addChild(effect)
        this.snowEffect = effect
        this.body.setVisible(false)
    }

    private fun removeSnowEffect() {
        val effect = this.snowEffect ?: throw IllegalStateException("Required value was null.")
        this.container.removeChild(effect)
        effect.dispose()
        this.snowEffect = null
        this.body.setVisible(true)
    }

    private fun updateSnowState() {
        val context = this.context
        val moment = context.day
        val isWinter = moment.seasonId == "winter"
        // All four conditions are needed. A tree without a pot, or one that was never enabled,
        // never shows the sprite.
        val enabled = this.enabled && this.pot != null && moment.isNotableDate(1) && !isWinter
        // Returning on no change keeps add and remove paired, because removeSnowEffect throws when
        // no sprite is present.
        if (this.lightOn == enabled) {
            return
        }
        this.lightOn = enabled
        if (enabled) {
            this.addSnowEffect()
        } else {
            this.removeSnowEffect()
        }
    }

    private fun updateLight() {
        this.context.computeColorTransform(this.colorTransform, 225f)
        this.body.setColorTransform(this.colorTransform)
        this.pot?.setColorTransform(this.colorTransform)
        this.snowLayer?.let {
            this.setDistanceColorTransform(it, 225f, "snow")
        }
    }

    override fun doAttach() {
        val body = this.dob as DisplayObject
        this.body = body
        // When the display object is a container, the body becomes its child named "body", and the
        // pot and snow layer are looked up by name. Otherwise the whole object serves as the body.
        if (body is DisplayContainer) {
            this.snowLayer = this.container.getChildByNameOrNull("snow")
            if (this.snowLayer != null) {
                this.body = this.container.getChildByName("body")
            }
            if (this.container.children.isNotEmpty()) {
                this.body = this.container.getChildByName("body")
                this.pot = this.container.getChildByNameOrNull("pot")
            }
        }
        this.updateSnowState()
        this.updateLight()
    }

    override fun doDetach() {
        // The sprite is removed on detach and lightOn is reset, so the next attach can add it
        // again.
        if (this.lightOn) {
            this.removeSnowEffect()
        }
        this.lightOn = false
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.day) {
            this.updateSnowState()
        }
        if (delta.all || delta.light) {
            this.updateLight()
        }
    }

    /**
     * Does not re-evaluate; it takes effect on the next attach or a context change with all or day
     * set.
     */
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }
}
