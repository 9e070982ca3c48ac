package rs.lib.mp.pixi

import app.common.Log2

/**
 * Helpers over the display tree: sizes and bounds, colour transforms, adding or removing a child by
 * a flag, and a tree dump.
 */
object DisplayUtils {

    /**
     * The object's bounds in its parent's coordinates: a Sized object by its size, a container by
     * the union of its children's bounds; rotation is not taken into account.
     */
    @JvmStatic
    fun getBounds(dob: DisplayObject, out: Rect2 = Rect2()): Rect2 {
        var left: Float
        var top: Float
        var width: Float
        var height: Float
        if (dob is Sized) {
            left = dob.x - dob.pivotX * dob.scaleX
            top = dob.y - dob.pivotY * dob.scaleY
            width = dob.width
            height = dob.height
        } else if (dob is DisplayContainer && dob.children.isNotEmpty()) {
            var l = Float.MAX_VALUE
            var t = Float.MAX_VALUE
            var r = -Float.MAX_VALUE
            var b = -Float.MAX_VALUE
            val child = Rect2()
            for (ch in dob.children) {
                getBounds(ch, child)
                l = minOf(l, child.left)
                t = minOf(t, child.top)
                r = maxOf(r, child.getRight())
                b = maxOf(b, child.getBottom())
            }
            left = dob.x + (l - dob.pivotX) * dob.scaleX
            top = dob.y + (t - dob.pivotY) * dob.scaleY
            width = (r - l) * dob.scaleX
            height = (b - t) * dob.scaleY
        } else {
            left = dob.x
            top = dob.y
            width = 0f
            height = 0f
        }
        // A negative scale flips the box; it keeps a positive size.
        if (width < 0) {
            left += width
            width = -width
        }
        if (height < 0) {
            top += height
            height = -height
        }
        out.set(left, top, width, height)
        return out
    }

    /**
     * Width and height of the object's bounds into out.
     */
    @JvmStatic
    fun measure(dob: DisplayObject, out: PointF2): PointF2 {
        val r = getBounds(dob)
        out.set(r.width, r.height)
        return out
    }

    @JvmStatic
    fun measureSize(dob: DisplayObject, out: PointF2): PointF2 = measure(dob, out)

    @JvmStatic
    fun getSize(dob: DisplayObject, out: PointF2): PointF2 = measure(dob, out)

    @JvmStatic
    fun getPosition(dob: DisplayObject, out: PointF2): PointF2 = measure(dob, out)

    @JvmStatic
    fun getWidth(dob: DisplayObject): Float = getBounds(dob).width

    @JvmStatic
    fun getHeight(dob: DisplayObject): Float = getBounds(dob).height

    @JvmStatic
    fun getWidthOf(dob: DisplayObject): Float = getWidth(dob)

    @JvmStatic
    fun getHeightOf(dob: DisplayObject): Float = getHeight(dob)

    @JvmStatic
    fun getScaledHeight(dob: DisplayObject): Float = getHeight(dob)

    /**
     * A Sized object takes the size; any other is scaled to it from its measured size.
     */
    @JvmStatic
    fun setSize(dob: DisplayObject, width: Float, height: Float) {
        if (dob is Sized) {
            dob.setSize(width, height)
            return
        }
        val r = getBounds(dob)
        if (r.width != 0f) dob.scaleX = dob.scaleX * width / r.width
        if (r.height != 0f) dob.scaleY = dob.scaleY * height / r.height
    }

    @JvmStatic
    fun setBounds(dob: DisplayObject, x: Float, y: Float, width: Float, height: Float) {
        dob.x = x
        dob.y = y
        setSize(dob, width, height)
    }

    @JvmStatic
    fun setBounds(dob: DisplayObject, x: Int, y: Int, width: Int, height: Int) {
        setBounds(dob, x.toFloat(), y.toFloat(), width.toFloat(), height.toFloat())
    }

    @JvmStatic
    fun getTranslation(dob: DisplayObject, out: PointF2): PointF2 {
        out.set(dob.x, dob.y)
        return out
    }

    @JvmStatic
    fun setTranslationX(dob: DisplayObject, value: Float) {
        dob.x = value
    }

    @JvmStatic
    fun setTranslationY(dob: DisplayObject, value: Float) {
        dob.y = value
    }

    /**
     * Gives the object the colour transform and applies it; a null object is skipped.
     */
    @JvmStatic
    fun setColorTransform(dob: DisplayObject?, ct: FloatArray?) {
        dob ?: return
        dob.colorTransform = ct
        dob.applyColorTransform()
    }

    @JvmStatic
    fun applyColorTransform(dob: DisplayObject?, ct: FloatArray?) {
        setColorTransform(dob, ct)
    }

    /**
     * Adds the child when add is set and it is not a child yet (at index, or at the end for -1),
     * removes it when add is clear and it is one (a child not made yet, null, is not one).
     */
    @JvmStatic
    @JvmOverloads
    fun addOrRemoveChild(parent: DisplayContainer, child: DisplayObject?, add: Boolean, index: Int = -1) {
        if (add) {
            if (child!!.parent === parent) return
            if (index == -1) parent.addChild(child) else parent.addChildAt(child, index)
        } else if (child != null && child.parent === parent) {
            parent.removeChild(child)
        }
    }

    @JvmStatic
    fun addChildAt(parent: DisplayContainer, child: DisplayObject, add: Boolean, index: Int) {
        addOrRemoveChild(parent, child, add, index)
    }

    @JvmStatic
    fun toggleChild(parent: DisplayContainer, child: DisplayObject, add: Boolean) {
        addOrRemoveChild(parent, child, add)
    }

    @JvmStatic
    fun setChildVisibleAt(parent: DisplayContainer, child: DisplayObject, visible: Boolean, index: Int) {
        addOrRemoveChild(parent, child, visible, index)
    }

    /**
     * True if dob is the container or lies anywhere below it.
     */
    @JvmStatic
    fun contains(container: DisplayContainer, dob: DisplayObject?): Boolean {
        var d = dob
        while (d != null) {
            if (d === container) return true
            d = d.parent
        }
        return false
    }

    @JvmStatic
    fun getChild(container: DisplayContainer, name: String): DisplayObject? {
        return container.getChildByNameOrNull(name)
    }

    /**
     * A new sprite or movie clip over the same textures, with the name, position, pivot, scale,
     * rotation, alpha and visibility of the given one.
     */
    @JvmStatic
    fun copy(dob: TextureSprite): TextureSprite {
        val copy = if (dob is MovieClip) MovieClip(dob.subTextures) else TextureSprite(dob.requireTexture())
        copy.name = dob.name
        copy.x = dob.x
        copy.y = dob.y
        copy.pivotX = dob.pivotX
        copy.pivotY = dob.pivotY
        copy.scaleX = dob.scaleX
        copy.scaleY = dob.scaleY
        copy.rotation = dob.rotation
        copy.alpha = dob.alpha
        copy.isVisible = dob.isVisible
        return copy
    }

    /**
     * The tree as text, one object a line, indented by depth.
     */
    @JvmStatic
    fun dumpTree(dob: DisplayObject): String {
        val sb = StringBuilder()
        dump(dob, 0, sb)
        return sb.toString()
    }

    private fun dump(dob: DisplayObject, depth: Int, sb: StringBuilder) {
        sb.append("  ".repeat(depth)).append(dob).append(", x=").append(dob.x).append(", y=").append(dob.y)
            .append(", visible=").append(dob.isVisible).append('\n')
        if (dob is DisplayContainer) {
            for (ch in dob.children) {
                dump(ch, depth + 1, sb)
            }
        }
    }
}
