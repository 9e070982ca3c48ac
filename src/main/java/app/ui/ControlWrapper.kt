package app.ui

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtils

/**
 * A control that shows one display object: by default the control it wraps, or another one a
 * subclass picks in displayObject, over an optional background skin. It takes the shown object's
 * size and is styled under displayName.
 */
open class ControlWrapper(val uiControl: UiControl?) : UiControl() {
    private var shown: DisplayObject? = null

    var skin: DisplayObject? = null
        set(value) {
            field?.let { if (it.parent === this) removeChild(it) }
            field = value
            value?.let { addChildAt(it, 0) }
            invalidate()
        }

    open val displayName: String
        get() = "ControlWrapper"

    val defaultObject: DisplayObject?
        get() = uiControl

    open val displayObject: DisplayObject?
        get() = defaultObject

    /**
     * The object shown now.
     */
    val content: DisplayObject?
        get() = shown

    override fun getStyleName(): String? = displayName

    val isSizeDirty: Boolean
        get() = sizeDirty

    /**
     * Puts the chosen object on show and takes its size.
     */
    protected fun updateSize() {
        val next = displayObject
        if (shown !== next) {
            shown?.let { if (it.parent === this) removeChild(it) }
            shown = next
            next?.let { addChildAt(it, if (skin != null) 1 else 0) }
        }
        sizeDirty = false
        val c = shown ?: return
        if (c is UiControl) c.validate()
        updateSize(DisplayUtils.getWidth(c), DisplayUtils.getHeight(c), false)
        skin?.let { DisplayUtils.setSize(it, width, height) }
    }

    override fun invalidateLayout() {
        sizeDirty = true
        super.invalidateLayout()
    }

    override fun doLayout() {
        updateSize()
    }
}
