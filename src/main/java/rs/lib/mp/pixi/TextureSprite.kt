/*
 * Draws a texture with four corner vertices and per-corner color multipliers and offsets. Unless
 * fixedSize is set, the scale is multiplied by the base texture's opacity value, both at
 * construction and in setScale. A horizontal flip is kept as the sign of scaleX through flipScale.
 * setSize, setWidth and setHeight write explicit corner vertices and reset the scale, while
 * getWidth and getHeight derive the size from the texture rect and the scale. The color transform
 * composed with the parent's is copied into all four corners.
 */
package rs.lib.mp.pixi

import color.ColorTransformUtil
import kotlin.math.abs

/**
 * Sprite with per-corner color transform and vertices
 *
 * @param fixedSize If true, the base texture's scale factor is not applied
 */
open class TextureSprite(texture: RenderTextureDrawer?, fixedSize : Boolean = false) : DisplayContainer(), Sized {
    private var mirrored: Boolean = false
    private val fixedSize : Boolean
    private var texture: RenderTextureDrawer? = null

    var vertices: FloatArray? = null
        private set
    private var proportional = false
    /**
     * Either 1 or -1; it is multiplied into scaleX after every setScale, so a flip survives
     * rescaling.
     */
    private var flipScale = 1f
    /**
     * Four corners of four channels each: corner c uses indices 4c to 4c+3. The defaults are
     * identity, with multiplier 1 and offset 0.
     */
    var colorMultipliers = FloatArray(16) { 1f }
        private set
    var colorOffsets = FloatArray(16) { 0f }
        private set
    /**
     * A value of 1 defers to the base texture's flags; see resolveSizeMode.
     */
    private var sizeMode = 1
    @JvmField
    var index = 0

    init {
        this.fixedSize = fixedSize
        this.texture = texture
        flipScale = 1f
        index = 0
        isRenderable = true
        if (null != texture && !this.fixedSize) {
            super.setScale(texture.getBaseTexture().opacity)
            super.setScaleX(super.getScaleX() * flipScale)
        }
    }

    fun getTexture(): RenderTextureDrawer? = texture

    fun setTexture(value: RenderTextureDrawer) {
        assignTexture(value)
    }

    fun assignTexture(value: RenderTextureDrawer?) {
        // Assigning the same instance does nothing; a new texture triggers no size, vertex or
        // scale update.
        if (texture == value) return
        texture = value
    }

    /**
     * Returns true if the base texture has the smoothing flag set
     *
     * @return
     */
    fun isTextureOpaque(): Boolean {
        val t = texture
        if (t != null) {
            t.getBaseTexture()?.let {
                return it.smoothing
            }
        }
        return false
    }

    /**
     * Copies a color transform into the multipliers and offsets of one corner
     *
     * @param corner
     * @param colorTransform
     */
    fun setCornerColorTransform(corner: Int, colorTransform: FloatArray) {
        // colorTransform is read as four multipliers followed by four offsets. Example: corner 2
        // writes indices 8 to 11 of both arrays.
        val k = corner * 4
        colorMultipliers[k + 0] = colorTransform[0]
        colorMultipliers[k + 1] = colorTransform[1]
        colorMultipliers[k + 2] = colorTransform[2]
        colorMultipliers[k + 3] = colorTransform[3]
        colorOffsets[k + 0] = colorTransform[4]
        colorOffsets[k + 1] = colorTransform[5]
        colorOffsets[k + 2] = colorTransform[6]
        colorOffsets[k + 3] = colorTransform[7]
    }

    /**
     * @param corner =0, 1, 2, 3
     * @param dx
     * @param dy
     */
    fun setVertex(corner: Int, dx: Float, dy: Float) {
        // Allocated on first use as eight floats, two per corner: corner c occupies 2c and 2c+1,
        // so corner 3 is at 6 and 7.
        var v = vertices
        if (v == null) {
            v = FloatArray(8)
            vertices = v
        }

        val k = corner * 2
        v[k + 0] = dx
        v[k + 1] = dy
    }

    /**
     * Mirrors the sprite horizontally.
     */
    fun setFlipped(flipped: Boolean) {
        // Nothing happens when the state already matches. Flipping requires a texture: the pivot
        // moves to the texture rect's width and only the sign of scaleX changes.
        if (mirrored == flipped) {
            return
        }
        val r = requireTexture().getRect()
        flipScale = if (flipped) -1f else 1f
        val absScale = abs(getScaleX())
        scaleX = absScale * flipScale
        pivotX = if (flipped) r.width.toFloat() else 0f
        mirrored = flipped
    }

    override fun setHeight(value: Float) {
        val width = getWidth()
        // Corners go (0,0), (w,0), (w,h), (0,h) for corners 0 to 3; scaleY is reset to 1 so the
        // vertices carry the height.
        setVertex(0, 0f, 0f)
        setVertex(1, width, 0f)
        setVertex(2, width, value)
        setVertex(3, 0f, value)
        setScaleY(1f)
    }

    /**
     * Applies the base texture's scale factor unless the size is fixed.
     */
    override fun setScale(value: Float) {
        // Example: setScale(2) with a base opacity of 0.5 gives a scale of 1, then scaleX is
        // multiplied by flipScale, giving -1 when flipped.
        if (fixedSize || texture == null) {
            super.setScale(value)
        } else {
            super.setScale(value * requireTexture().getBaseTexture().opacity)
        }
        setScaleX(getScaleX() * flipScale)
    }

    override fun setSize(w: Float, h: Float) {
        val width = w
        val height = h

        setVertex(0, 0f, 0f)
        setVertex(1, width, 0f)
        setVertex(2, width, height)
        setVertex(3, 0f, height)

        super.setScale(1f)
    }

    override fun setWidth(value: Float) {
        var widthScale = 1f
        if (proportional && value != 0f) {
            widthScale = value / value
        }

        val height = getHeight() * widthScale
        val width = value

        setVertex(1, width, 0f)
        setVertex(2, width, height)
        setVertex(3, 0f, height)
        setScaleX(1f)
    }

    /**
     * Same three cases as in DisplayContainer, but the first two clear the stored composite to
     * null, and only the case with both transforms fills a reused array.
     */
    override fun updateColorTransform() {
        // Cleared first: reading the composite below must not update it again.
        isColorTransformInvalid = false
        val parent = this.parent
        var composite: FloatArray? = null
        val parentTransform = parent?.compositeColorTransform
        if (parentTransform == null) {
            composite = colorTransform
            setCompositeColorTransform(null)
        } else if (colorTransform == null) {
            composite = parentTransform
            setCompositeColorTransform(null)
        } else {
            compositeColorTransform ?: let {
                setCompositeColorTransform(ColorTransformUtil.create())
            }
            composite = ColorTransformUtil.multiply(colorTransform, parentTransform, compositeColorTransform!!)
        }
        isColorTransformInvalid = false
        // With no transform on either side, the corner arrays keep their previous values instead
        // of being reset to identity.
        if (composite == null) {
            return
        }
        setCornerColorTransform(0, composite)
        setCornerColorTransform(1, composite)
        setCornerColorTransform(2, composite)
        setCornerColorTransform(3, composite)
    }

    override fun getScale(): Float {
        return super.getScale()
    }

    /**
     * Scaled texture rect size; abs keeps it non-negative for a negative scale, and the result is
     * 0 without a texture or rect.
     */
    override fun getHeight(): Float {
        val t = texture
        if (null != t) {
            val r = t.getRect()
            if (null != r) return abs(scaleY * r.height)
        }
        return 0f
    }

    override fun getWidth(): Float {
        val t = texture
        if (null != t) {
            val r = t.getRect()
            if (null != r) return abs(scale * r.width)
        }
        return 0f
    }

    fun requireTexture() : RenderTextureDrawer {
        return texture ?: throw IllegalStateException("Required value was null.")
    }

    fun resolveSizeMode(): Int {
        val r = sizeMode
        // A stored 1 resolves to the base texture's flags, or stays 1 without a texture; any other
        // value is returned as set.
        if (r == 1) {
            val t = texture
            if (null != t) return t.getBaseTexture().flags
            return 1
        }
        return r
    }

    fun setSizeMode(sizeMode: Int) {
        this.sizeMode = sizeMode
    }

    override fun wantHitTest(): Boolean {
        return true
    }

    override fun hitTest(ax: Float, ay: Float): Boolean {
        val hitRect = hitRect
        // An explicit hitRect hands the test to super.hitTest.
        if (hitRect != null) {
            return super.hitTest(ax, ay)
        }
        // Otherwise the box runs from (0,0) to the unscaled texture rect size, or to getWidth and
        // getHeight when there is no rect. Edges are excluded: with a 100×50 rect, (0,10) misses
        // and (50,10) hits.
        var left = 0f
        var top = 0f
        var right = left + getWidth()
        var bottom = top + getHeight()
        val t = texture
        if (null != t) {
            val r = t.getRect()
            if (null != r) {
                right = left + r.width
                bottom = top + r.height
            }
        }
        return ax > left && ax < right && ay > top && ay < bottom
    }

    /**
     * @suppress
     */
    override fun doAdded() {
        val t = texture
        // A sprite whose base texture is not registered with its manager throws, listing each
        // registered texture's name and hash in the message; otherwise super.doAdded runs.
        if (null != t) {
            val h = t.getBaseTexture()
            val ok = h.manager.hasTexture(h)
            if (!ok) {
                val nt = h.manager.textures
                val len = nt.size
                var lines = ""
                for (j in 0 until len) {
                    val t1 = nt[j]
                    lines += "texture, name=" + t1.name + ", hash=" + t1.hashCode() + "\n"
                }
                var reason = "texture is not registered, " +
                        "texture.name=" + h.name + ", disposed=" + h.disposed +
                        ", baseTexture=" + h.hashCode()
                reason += ("\ntextures...\n" + lines)
                throw RuntimeException(reason)
            }
        }
        super.doAdded()
    }

    companion object

}
