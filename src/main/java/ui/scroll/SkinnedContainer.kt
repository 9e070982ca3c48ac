/*
 * A UiControl that sizes itself around a skin control and keeps one state child behind the skin at
 * index 0. selectSkin picks that child from the normal, pressed, focus and disabled candidates.
 * The setters mark the choice dirty, and applySkin swaps the child in lazily, either in doLayout
 * or in getCurrentChild. Invalidation is passed from the container to the skin, and skin size
 * changes flow back, with inLayout suppressing that feedback during layout. An optional
 * ButtonModel toggles alpha on an AlphaSkin normal child.
 */
package ui.scroll

import app.ui.AlphaSkin
import app.ui.IPressable
import app.ui.ButtonModel
import app.ui.UiControl
import app.locale.Localizer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.Box
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtils

/**
 * Container with a skin control and a state-dependent child placed behind it.
 * Its width is the skin width plus the left and right offsets.
 *
 * Has support for RTL.
 */
open class SkinnedContainer(skin: UiControl?): UiControl() {
    private var skin: UiControl? = null
    private var normalChild: DisplayObject? = null
    private var disabledChild: DisplayObject? = null
    private var pressedChild: DisplayObject? = null
    private var currentChild: DisplayObject? = null

    private var pressed = false
    private var dirty = false

    var leftOffset = 0f
    var rightOffset = 0f

    private var stateSource: ButtonModel? = null
    private var inLayout = false

    private val invalidateListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            // Ignores skin size changes raised while doLayout itself resizes the skin.
            if(inLayout) return
            invalidate()
        }
    }

    constructor(): this(skin = null)
    init {
        setSkin(skin)
    }

    protected open fun onSkinMissing() {
    }

    /**
     * Later checks win: disabled beats focus, focus beats pressed, and pressed beats normal; a
     * null candidate leaves the earlier choice in place.
     */
    protected open fun selectSkin(): DisplayObject? {
        var child = normalChild
        if(pressed && pressedChild != null) {
            child = pressedChild
        }
        if(isFocusEnabled() && focusSkin != null) {
            child = focusSkin
        }
        if(!isWorldEnabled() && disabledChild != null) {
            child = disabledChild
        }
        return child
    }

    fun getCurrentChild(): DisplayObject? {
        if(dirty) {
            applySkin()
        }
        return currentChild
    }

    fun invalidateSkin() {
        dirty = true
        invalidate()
    }

    fun setSkin(value: UiControl?) {
        val oldValue = skin
        if ( oldValue === value) {
            return
        }
        if (oldValue != null) {
            oldValue.sizeChanged.removeListener(invalidateListener)
            removeChild(oldValue)
        }
        skin = value
        if (value != null) {
            addChild(value)
            value.sizeChanged.addListener(invalidateListener)
        }
        invalidate()
    }

    /**
     * Shown in place of the normal child while the container holds the focus.
     */
    var focusSkin: DisplayObject? = null
        set(value) {
            if(field === value) return
            field = value
            invalidateSkin()
        }

    override fun setFocusEnabled(value: Boolean) {
        super.setFocusEnabled(value)
        invalidateSkin()
    }

    fun setNormalChild(value: DisplayObject?) {
        if(normalChild === value) return
        normalChild = value
        dirty = true
        invalidate()
    }

    fun setDisabledChild(value: DisplayObject?) {
        disabledChild = value
        dirty = true
        invalidate()
    }

    /**
     * Passes invalidation on to the skin, so both lay out again together.
     */
    override fun invalidate() {
        super.invalidate()
        skin?.invalidate()
    }

    override fun invalidateLayout() {
        super.invalidateLayout()
        invalidateSkin()
    }

    fun setStateSource(value: ButtonModel?) {
        val old = stateSource
        if(old === value) return
        // Unsubscribes from the old model before switching; passing null only detaches it.
        old?.changed?.removeListener(stateListener)
        stateSource = value
        if(value == null) return
        value.changed.addListener(stateListener)
        updateAlpha()
    }

    private val stateListener = object : EventListener<Any> {
        override fun onEvent(e: Any) {
            updateAlpha()
        }
    }

    fun setOffsetX(value: Float) {
        // With autoSize set and a right-to-left locale, the offset applies on the right instead.
        if(autoSize && Localizer.isRtl) {
            rightOffset = value
        } else {
            leftOffset = value
        }
    }

    protected fun applySkin() {
        dirty = false
        val child = selectSkin()
        val oldChild = currentChild
        // The same child means there is nothing to swap; dirty has already been cleared above.
        if(oldChild === child) return
        if(oldChild != null) {
            removeChild(oldChild)
        }
        currentChild = child
        val p = child
        if(p is IPressable) {
            p.setPressed(pressed)
        }
        if(child != null) {
            // Index 0 places the state child beneath the skin and all other children.
            addChildAt(child, 0)
        }
    }

    private fun updateAlpha() {
        val source = stateSource ?: return

        val child0 = normalChild
        val a = (child0 as? AlphaSkin)?.alpha ?: return
        // An alpha of 0 leaves alphaEnabled unchanged.
        if(a == 0f) return

        var b: Boolean
        // A limitY of -1 turns the effect off; otherwise worldTransform[5] plus the height is
        // compared with limitY, so 300 + 50 = 350 against 320 enables alpha.
        if (source.limitY == -1) {
            b = false
        } else {
            val symbol = worldTransform[5] + getHeight()
            b = symbol > source.limitY
        }
        val s = child0 as AlphaSkin
        s.alphaEnabled = b
    }

    override fun doLayout() {
        inLayout = true
        var w = explicitWidth
        var h = explicitHeight
        val skin = skin
        if (skin != null) {
            skin.let {
                if (!w.isNaN()) {
                    it.setWidth(w)
                }
                if (!h.isNaN()) {
                    it.setHeight(h)
                }
                skin.validate()
                skin.setX(leftOffset)
                // Width adds both offsets: a skin of 100 with leftOffset 8 and rightOffset 4 gives
                // 112. The height follows the skin.
                w = skin.getWidth() + leftOffset + rightOffset
                updateSize(w, skin.getHeight(), false)
            }
        } else {
            // Without a skin, the size is not updated here; subclasses can size the container in
            // onSkinMissing.
            onSkinMissing()
        }
        if(dirty) {
            applySkin()
        }
        val rtl = autoSize && Localizer.isRtl
        val child = currentChild
        if(child != null){
            // In RTL the child is placed at minus the computed width, otherwise at 0, and it is
            // then stretched to the measured size.
            child.setX(if(rtl) -w else 0f)
            DisplayUtils.setSize(child, measuredWidth, measuredHeight)
            if(child is Box) {
                child.apply()
            }
        }
        inLayout = false
    }

    override fun getStyleName(): String = "RsSkinnedContainer"

    fun getSkin(): UiControl? = skin

    fun getNormalChild(): DisplayObject? = normalChild

    fun getDisabledChild(): DisplayObject? = disabledChild

    fun isDirty(): Boolean = dirty

    open fun isPressed() = pressed

    open fun setPressed(value: Boolean) {
        if(pressed == value) return
        pressed = value
        // Pushes the new state to the current child right away, then reselects, since a pressed
        // child may replace it.
        val child = currentChild
        (child as? IPressable)?.setPressed(value)
        invalidateSkin()
    }

    /**
     * Alpha depends on the world transform, so it is checked again whenever the transform updates.
     */
    override fun updateWorldTransform() {
        super.updateWorldTransform()
        updateAlpha()
    }

    companion object {
    }
}
