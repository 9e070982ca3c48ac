/*
 * A quad colored per vertex, not by a texture. Each vertex color is stored as zeroed multipliers
 * plus offsets, so the offsets alone give the drawn color. Size is read back from the vertex
 * positions and written through setSize. updateColorTransform merges the parent's composite
 * transform with the quad's own and writes the result into all four vertices.
 */
package rs.lib.mp.pixi

import color.ColorTransformUtil

open class ColorQuad : TextureSprite(null) {

    /**
     * Vertices are stored as x,y pairs, so the odd slots hold the four y values and the height is
     * their spread. For example, y values 2, 2, 12 and 12 give 10.
     */
    override fun getHeight(): Float {
        val p = checkNotNull(vertices)
        var v1 = FloatMath.INSTANCE.min4(p[1], p[3], p[5], p[7])
        var v2 = FloatMath.INSTANCE.max4(p[1], p[3], p[5], p[7])
        return (v2 - v1)
    }

    override fun setHeight(value: Float) {
        setSize(width, value)
    }

    /**
     * Same as getHeight, but over the even (x) slots.
     */
    override fun getWidth(): Float {
        val p = checkNotNull(vertices)
        var v1 = FloatMath.INSTANCE.min4(p[0], p[2], p[4], p[6])
        var v2 = FloatMath.INSTANCE.max4(p[0], p[2], p[4], p[6])
        return (v2 - v1)
    }

    override fun setWidth(value: Float) {
        setSize(value, height)
    }

    /**
     * Gives all four vertices the rgb of the color, opaque.
     */
    override fun setColor(color: Int) {
        for (i in 0..3) {
            setVertexColor(i, color)
        }
    }

    init {
        // The top byte of this color is ignored, because setColor makes every vertex opaque. The
        // quad therefore starts white and 1 by 1.
        setColor(0x00ffffff)
        setSize(1f, 1f)
    }

    /**
     * Writes offsets taken from the color transform into the vertex color
     */
    fun setVertexColorTransform(vertexIndex: Int, colorTransform: FloatArray) {
        // Each vertex owns four consecutive slots in colorMultipliers and colorOffsets, so vertex
        // 2 uses slots 8 to 11. With the multipliers zeroed, transform entries 4, 5 and 6 become
        // the rgb and entry 3 the alpha.
        val index = vertexIndex * 4
        colorMultipliers[index] = 0f
        colorMultipliers[index + 1] = 0f
        colorMultipliers[index + 2] = 0f
        colorMultipliers[index + 3] = 0f
        colorOffsets[index] = colorTransform[4]
        colorOffsets[index + 1] = colorTransform[5]
        colorOffsets[index + 2] = colorTransform[6]
        colorOffsets[index + 3] = colorTransform[3]
    }

    /**
     * Change absolute vertex rgb and alpha
     */
    fun setVertexColorAlpha(vertexIndex: Int, color: Int, alpha: Float) {
        val index = vertexIndex * 4
        colorMultipliers[index] = 0.0f
        colorMultipliers[index + 1] = 0.0f
        colorMultipliers[index + 2] = 0.0f
        colorMultipliers[index + 3] = 0.0f
        // Channels are unpacked from the packed int and scaled to 0..1. For example, 0x336699
        // gives 0.2, 0.4 and 0.6.
        colorOffsets[index] = ((color ushr 16) and 0xff) / 255.0f
        colorOffsets[index + 1] = ((color shr 8) and 0xff) / 255.0f
        colorOffsets[index + 2] = (color and 0xff) / 255.0f
        colorOffsets[index + 3] = alpha
    }

    fun setVertexArgb(vertexIndex: Int, color: Int) {
        // With colorTransform cleared and no parent composite, updateColorTransform returns before
        // touching the vertices, so the color written here stays.
        colorTransform = null
        val index = vertexIndex * 4
        colorMultipliers[index] = 0.0f
        colorMultipliers[index + 1] = 0.0f
        colorMultipliers[index + 2] = 0.0f
        colorMultipliers[index + 3] = 0.0f
        colorOffsets[index] = ((color ushr 16) and 0xff) / 255.0f
        colorOffsets[index + 1] = ((color shr 8) and 0xff) / 255.0f
        colorOffsets[index + 2] = (color and 0xff) / 255.0f
        // Unlike setVertexColorAlpha, alpha comes from the top byte; for example, 0x80 gives about
        // 0.5.
        colorOffsets[index + 3] = ((color ushr 24) and 0xff) / 255.0f
    }

    override fun updateColorTransform() {
        // There are three cases. With no parent composite, the quad's own transform is used, and
        // it may be null. With a parent composite but no own transform, the parent's is used as
        // is. With both, they are concatenated into compositeColorTransform, which is created once
        // and then reused.
        var composite = parent?.compositeColorTransform
        if (composite == null) {
            composite = colorTransform
            compositeColorTransform = null
        } else if (colorTransform == null) {
            compositeColorTransform = null
        } else {
            if (compositeColorTransform == null) {
                compositeColorTransform = ColorTransformUtil.create()
            }
            composite = ColorTransformUtil.concat(colorTransform, composite, compositeColorTransform!!)
        }
        isColorTransformInvalid = false

        // A null result leaves the vertex colors as they were.
        composite ?: return
        setVertexColorTransform(0, composite)
        setVertexColorTransform(1, composite)
        setVertexColorTransform(2, composite)
        setVertexColorTransform(3, composite)
    }

    /**
     * setColor goes through here for each vertex, so an override changes how setColor colors the
     * quad.
     */
    open fun setVertexColor(vertexIndex: Int, color: Int) {
        setVertexColorAlpha(vertexIndex, color, 1f)
    }
}
