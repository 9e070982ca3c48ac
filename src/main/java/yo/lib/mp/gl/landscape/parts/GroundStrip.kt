/*
 * Colours a ground strip sprite with a two-tone gradient of landscape colour transforms. One pair
 * of corners takes the transform for the strip's distance and the other pair takes the transform
 * for its offset distance. The snow colour is used instead of the ground colour in winter when
 * snowInWinter is set. Attaching optionally stretches the sprite to the view's width, then colours
 * it, and full or light context changes recolour it. The displayed object may be the sprite itself
 * or a container holding it as its "content" child.
 */
package yo.lib.mp.gl.landscape.parts

import app.common.Log2
import observable.LandscapeContextDelta
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureSprite
import yo.lib.mp.gl.landscape.core.LandscapePart

open class GroundStrip(name: String, offset: Float, distance: Float) :
    LandscapePart(name) {
    var snowInWinter: Boolean = false

    /**
     * The strip's sprite spans the whole width of the view.
     */
    var tiled = false

    /**
     * The strip is the solid ground the landscape stands on (the airport's ground).
     */
    var isSolid = false

    var fitWidth: Boolean
        get() = tiled
        set(value) {
            tiled = value
        }

    private var variant = 1
    private var offset = Float.NaN

    init {
        this.setDistance(distance)
        this.offset = offset
    }

    private fun update() {
        val dob = this.dob
        // A dob that is not a sprite is cast to a container, which throws if it is neither.
        val image: TextureSprite? = if (dob !is TextureSprite) {
            // the sprite may be nested in a container as its "content" child
            val dc = dob as DisplayContainer
            dc.getChildByNameOrNull("content") as TextureSprite?
        } else {
            if (dob !is TextureSprite) {
                Log2.logSevere("unexpected dob type")
            }
            this.dob as TextureSprite
        }
        // Without a sprite the strip is left uncoloured and only logged.
        if (image == null) {
            Log2.logSevere("dob is not Image, dob=" + this.dob)
            if (this.dob != null) {
                Log2.logSevere("dob name=" + this.dob!!.name)
            }
            return
        }
        val season = this.context.day.seasonId
        val type = if (this.snowInWinter && season == "winter") "snow" else "ground"
        // One transform object is reused, so the first pair of corners is assigned before it is
        // recomputed for the offset distance.
        val trans = Stage.current().v
        this.context.computeColorTransform(trans, this.distance, type)

        if (this.variant == 1) {
            image.setCornerColorTransform(0, trans)
            image.setCornerColorTransform(1, trans)
        } else {
            image.setCornerColorTransform(0, trans)
            image.setCornerColorTransform(3, trans)
        }

        this.context.computeColorTransform(trans, this.offset, type)

        if (this.variant == 1) {
            image.setCornerColorTransform(2, trans)
            image.setCornerColorTransform(3, trans)
        } else {
            image.setCornerColorTransform(1, trans)
            image.setCornerColorTransform(2, trans)
        }
    }


    override fun doAttach() {
        // A part with no display object has nothing to stretch or colour.
        if (dob == null) return
        // When tiled, the sprite width is set to the view's width before colouring.
        if (tiled) {
            (dob as? TextureSprite)?.setWidth(view.width.toFloat())
        }
        this.update()
    }


    /**
     * Attaching only recoloured the strip, so there is nothing to undo.
     */
    override fun doDetach() {
        // do nothing
    }


    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.light) {
            this.update()
        }
    }
}
