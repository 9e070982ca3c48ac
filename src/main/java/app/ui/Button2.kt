/*
 * Implements a clickable UI button that draws a swappable skin beneath an optional icon and text
 * label, and turns pointer presses into onPress signals. Setters store values, raise dirty flags
 * and call invalidate; doLayout then picks the skin, rebuilds the icon, sizes to content when no
 * explicit size is set, and places the skin, icon and label. Pointer events go through
 * motionListener into setState, which updates the pressed look and fires onStateChange. Colour and
 * alpha come either from explicit values or from names resolved by the stage's uiManager, and are
 * refreshed on each ticker event while a name is registered. Stage add and remove attach and
 * detach the motion and ticker listeners, so colour work waits until the button has a stage.
 */
package app.ui

import font.FontStyleFactory
import font.TextField
import font.TextStyle
import app.locale.Localizer
import math.MathUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.PixiKeyEvent
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.TextureSprite

open class Button2 : UiControl() {
    /**
     * Decides whether pointer events bubble past the button, because motionListener assigns it to
     * event.bubbles last.
     */
    var propagate = false
    private var text: String? = null
    /**
     * Raised by setters and consumed by doLayout, which calls updateSkin and clears the flag.
     */
    private var needsSkinUpdate = false
    /**
     * Raised by setters and consumed by doLayout, which calls updateIcon and clears the flag.
     */
    private var needsIconUpdate = false
    private var iconEnabled = false
    private var iconVisible = true
    private var currentSkin: DisplayObject? = null
    private var upSkin: DisplayObject? = null
    private var downSkin: DisplayObject? = null
    private var selectedSkin: DisplayObject? = null
    private var isToggle = false
    lateinit var fontStyle: TextStyle
    private var icon: TextureSprite? = null
    private var currentIcon: TextureSprite? = null
    private var iconContainer: DisplayContainer? = null
    private var iconGap = 0f
    private var paddingLeft = 0f
    private var paddingTop = 0f
    private var paddingRight = 0f
    private var paddingBottom = 0f
    private var alphaName: String? = null
    private var colorName: String? = null
    /**
     * Counts alphaName and colorName registrations so the ticker listener is added only on the
     * first one and removed when the count returns to 0.
     */
    private var tickNameCount = 0
    private var model: ButtonModel? = null
    /**
     * Handles pointer input only while the button is world-enabled. Down and release events are
     * consumed, and move events only refresh the pressed look, so dragging off the button and back
     * toggles it without changing state.
     */
    private val motionListener = object : EventListener<PixiEvent> {
        override fun onEvent(event: PixiEvent) {
            if (isWorldEnabled) {
                if (event.isDownEvent()) {
                    event.consumed = true
                    onPressStart(event)
                } else if (event.isMoveEvent()) {
                    refreshPressed()
                } else if (event.isReleaseEvent()) {
                    event.consumed = true
                    onPressEnd(event)
                }
            }
            // This runs after the branches above, so it replaces the true that onPressStart or
            // onPressEnd set, and propagate alone decides bubbling.
            event.bubbles = propagate
        }
    }
    /**
     * Re-resolves named colours and alphas on each ticker event, so the button follows changes in
     * the uiManager values.
     */
    private val tickListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            refreshTint()
        }
    }
    /**
     * Re-checks the alpha skin each time the model reports a change.
     */
    private val modelListener = object : EventListener<Any> {
        override fun onEvent(event: Any) {
            updateAlphaSkin()
        }
    }
    val onPress = Signal<Event>()

    /**
     * Dispatched when the button is pressed and released on it (onPress).
     */
    val onAction: Signal<Event>
        get() = onPress
    val onStateChange = Signal<Event>()
    private var name = "RsButton"
    /**
     * Holds STATE_UP or STATE_DOWN; setState ignores repeats, so onStateChange fires only on a
     * real change.
     */
    private var state = STATE_UP
    var labelAlign = 1
    private var iconAlign = 1
    private var iconColor = -1
    private var iconAlpha = Float.NaN
    private var label: TextField? = null

    init {
        setInteractive(true)
    }

    /**
     * Sizes each axis that has no explicit size (NaN) from its content, and returns false without
     * resizing when both are explicit. Width adds icon plus gap, label, twice labelMarginLeft and
     * the horizontal padding. Height takes the taller of icon and label, then adds twice
     * labelMarginTop and the vertical padding. For example, icon 24, gap 4, label 60 by 18,
     * marginLeft 8 and padding 10 give a width of 24+4+60+16+20 = 124 and a height of 24+0+20 =
     * 44.
     */
    private fun resizeToContent(): Boolean {
        val widthFromContent = explicitWidth.isNaN()
        val heightFromContent = explicitHeight.isNaN()
        if (!widthFromContent && !heightFromContent) return false
        var w = 0f
        var h = 0f
        currentIcon?.let {
            if (widthFromContent) w += it.width + iconGap
            if (heightFromContent) h = it.getHeight()
        }
        label?.let {
            if (widthFromContent) w += it.width
            if (heightFromContent) h = MathUtils.max(h, it.height)
        }
        if (label != null) {
            // The margins keep space on both sides of the label.
            if (widthFromContent) w += 2 * labelMarginLeft
            if (heightFromContent) h += 2 * labelMarginTop
        }
        w += paddingLeft + paddingRight
        h += paddingTop + paddingBottom
        return updateSize(w, h, false)
    }

    /**
     * Called after a drag, so a press that turns into a drag ends without firing onPress.
     */
    private fun releaseIfPressed() {
        if (state == STATE_DOWN) {
            setState(STATE_UP)
        }
    }

    private fun onPressStart(e: PixiEvent) {
        setState(STATE_DOWN)
        e.bubbles = true
    }

    /**
     * Acts only on a press this button began. It returns to the up state first, then fires
     * onActivate and onPress only if isHit still holds, so releasing outside the button cancels
     * it. Type 3 returns without activating.
     */
    private fun onPressEnd(e: PixiEvent) {
        if (state != STATE_DOWN) {
            e.bubbles = true
            return
        }
        setState(STATE_UP)
        if (e.getType2() == 3) return
        if (isHit()) {
            onActivate()
            onPress.dispatch(null)
        }
    }

    protected open fun onActivate() {}

    /**
     * Runs on model changes, on setModel and after each world-transform update, so the flag
     * follows the button's position. It does nothing without a model, without an AlphaSkin up
     * skin, or while that skin's alpha is 0.
     */
    private fun updateAlphaSkin() {
        val m = model ?: return
        val alphaSkin = upSkin as? AlphaSkin ?: return
        if (alphaSkin.alpha == 0f) return
        // A maxHeight of -1 means no limit. Otherwise alphaEnabled is true when worldTransform[5]
        // + height exceeds it.
        alphaSkin.alphaEnabled = m.limitY != -1 && worldTransform[5] + height > m.limitY
    }

    /**
     * Shows the pressed look only while the state is down and the pointer still hits the button,
     * and only on skins that implement IPressable.
     */
    private fun updatePressedState() {
        val pressed = currentSkin
        if (pressed is IPressable) {
            if (!isPressable) return
            pressed.setPressed(state == STATE_DOWN && isHit())
        }
    }

    private fun refreshTint() {
        applyIconColors()
        applyLabelColors()
    }

    /**
     * Takes the previous icon out of the container before adding the new one, so at most one icon
     * sits there. The container is created once, on the first non-null icon, and kept afterwards.
     * The stored size, flip and visibility are applied to each new icon.
     */
    private fun updateIcon() {
        needsIconUpdate = false
        val icon = this.icon
        currentIcon?.let {
            checkNotNull(iconContainer).removeChild(it)
        }
        currentIcon = icon
        if (icon == null) return
        if (!iconSize.isNaN()) icon.setSize(iconSize, iconSize)
        icon.setFlipped(iconEnabled)
        icon.setVisible(iconVisible)
        var c = iconContainer
        if (c == null) {
            c = DisplayContainer()
            addChild(c)
            iconContainer = c
        }
        (c as DisplayContainer).addChild(icon)
        applyIconColors()
    }

    /**
     * Explicit iconColor and iconAlpha win, and named values fill in only where those are unset
     * (-1 colour, NaN alpha). Focus forces white at alpha 1. A disabled button halves the alpha,
     * so 0.8 becomes 0.4. The colour goes on the container and the alpha on the icon. It returns
     * early while off stage.
     */
    private fun applyIconColors() {
        val icon = currentIcon ?: return
        val stage = getStage() ?: return
        val r = stage.uiManager
        var col = iconColor
        var alpha = iconAlpha
        val colorName = this.colorName
        if (colorName != null) {
            val c = r.getColor(colorName)
            if (col == -1 && c != -1) {
                col = c
            }
        }
        val alphaName = this.alphaName
        if (alphaName != null) {
            val a = r.getAlpha(alphaName)
            if (alpha.isNaN() && !a.isNaN()) {
                alpha = a
            }
        }
        if (isFocusEnabled()) {
            col = 0xffffff
            alpha = 1f
        }
        if (col != -1) {
            checkNotNull(iconContainer).setColor(col)
        }
        if (!alpha.isNaN()) {
            icon.setAlpha(if (isWorldEnabled()) alpha else alpha * 0.5f)
        }
    }

    /**
     * Unlike the icon, the label takes only the named colour and alpha, with the same focus
     * override and halving when disabled.
     */
    private fun applyLabelColors() {
        val label = label ?: return
        val stage = getStage() ?: return
        val r = stage.uiManager
        var col = r.getColor(colorName)
        var alpha = r.getAlpha(alphaName)
        if (isFocusEnabled()) {
            col = 0xffffff
            alpha = 1f
        }
        if (col != -1) {
            label.setColor(col)
        }
        if (!alpha.isNaN()) {
            label.setAlpha(if (isWorldEnabled()) alpha else alpha * 0.5f)
        }
    }

    /**
     * A non-null name counts up and null counts down. For example, setting an alpha name makes the
     * count 1 and adds the listener, a colour name makes it 2, and clearing both brings it to 0
     * and removes it. Off stage only the count changes, and doStageAdded adds the listener later.
     */
    private fun updateTickRegistration(newName: String?) {
        tickNameCount += if (newName == null) -1 else 1
        val stage = getStage() ?: return
        val r = stage.uiManager
        if (tickNameCount == 1 && newName != null) {
            r.getTicker().addListener(tickListener)
        } else if (tickNameCount == 0) {
            r.getTicker().removeListener(tickListener)
        }
    }

    /**
     * Uses the down skin, or the up skin if there is none, only for a non-toggle button that is
     * pressed. A toggle keeps its up skin, which doLayout rotates instead. While focused or
     * selected, the selected skin replaces both when it is set.
     */
    private fun updateSkin() {
        needsSkinUpdate = false
        var s = if (state == STATE_DOWN && !isToggle) downSkin ?: upSkin else upSkin
        if ((isFocusEnabled() || selected) && selectedSkin != null) s = selectedSkin
        if (currentSkin==s) {
            return
        }
        currentSkin?.let {
            removeChild(it)
        }
        currentSkin = s
        s?.let {
            // Index 0 puts the skin beneath the icon and label.
            addChildAt(it, 0)
        }
    }

    private fun setState(state: Int) {
        if (this.state == state) return
        this.state = state
        needsSkinUpdate = true
        updatePressedState()
        onStateChange.dispatch(null)
        invalidate()
    }

    private fun refreshPressed() {
        updatePressedState()
    }

    /**
     * Creates the label on first use from fontStyle, which must be set first because it is
     * lateinit. It copies the stored text and colours into the new label.
     */
    fun ensureLabel(): TextField {
        var label = label
        if (label == null) {
            label = FontStyleFactory.create(fontStyle)
            addChild(label)
            this.label = label
            label.setText(text ?: "")
            applyLabelColors()
            invalidate()
        }
        return label
    }

    fun setAlphaName(v: String?) {
        if (alphaName == v) return
        alphaName = v
        // Also registers or releases the ticker listener, so that named values keep updating.
        updateTickRegistration(v)
    }

    fun setColorName(v: String?) {
        if (colorName == v) return
        colorName = v
        updateTickRegistration(v)
    }

    /**
     * The icon is swapped during the next layout, not here.
     */
    fun setIcon(v: TextureSprite?) {
        icon = v
        needsIconUpdate = true
        invalidate()
    }

    fun getIcon() : TextureSprite? {
        return icon
    }

    fun getUpSkin() : DisplayObject? {
        return upSkin
    }

    fun setUpSkin(v: DisplayObject?) {
        if (upSkin === v) return
        upSkin = v
        needsSkinUpdate = true
        invalidate()
    }

    fun setSelectedSkin(v: DisplayObject?) {
        selectedSkin = v
        needsSkinUpdate = true
        invalidate()
    }

    fun setIconGap(v: Float) {
        if (iconGap == v) return
        iconGap = v
        invalidate()
    }

    fun setModel(v: ButtonModel?) {
        if (model === v) return
        model?.changed?.removeListener(modelListener)
        model = v
        if (v == null) return
        v.changed.addListener(modelListener)
        updateAlphaSkin()
    }

    fun setIconAlign(v: Int) {
        if (iconAlign == v) return
        iconAlign = v
        invalidate()
    }

    fun setIconColor(v: Int) {
        if (iconColor == v) return
        iconColor = v
        applyIconColors()
        invalidate()
    }

    /**
     * Applies to the current icon at once, and is stored so updateIcon applies it to later icons.
     */
    fun setIconVisible(v: Boolean) {
        if (iconVisible == v) return
        currentIcon?.setVisible(v)
        iconVisible = v
    }

    /**
     * The value flips the icon, at once and on each later icon.
     */
    fun setIconEnabled(v: Boolean) {
        if (iconEnabled == v) return
        currentIcon?.setFlipped(v)
        iconEnabled = v
    }

    /**
     * Keyboard selection fires onPress directly, without the press state or onActivate.
     */
    override fun onSelectKey(e: PixiKeyEvent) {
        super.onSelectKey(e)
        e.consumed = true
        onPress.dispatch(null)
    }

    fun getLabel() : TextField {
        return label ?: ensureLabel()
    }

    /** The button's text field (getLabel). */
    fun getTextField(): TextField = getLabel()

    override fun getStyleName(): String {
        return name
    }

    /**
     * Replaces the previous label in the display list and gives the new one any stored text.
     * Passing null removes the label.
     */
    fun setLabel(v: TextField?) {
        label?.let {
            removeChild(it)
        }
        label = v
        if (text != null && v != null) {
            v.setText(text!!)
        }
        if (v != null) {
            addChild(v)
        }
        invalidateLayout()
    }

    fun setPadding(v: Float) {
        setPaddingLeft(v)
        setPaddingRight(v)
        setPaddingTop(v)
        setPaddingBottom(v)
    }

    fun setPaddingBottom(v: Float) {
        if (paddingBottom == v) return
        paddingBottom = v
        invalidate()
    }

    /**
     * With autoSize in a right-to-left locale the start side is the right, and otherwise it is the
     * left. setPaddingEnd mirrors this.
     */
    fun setPaddingStart(v: Float) {
        if (autoSize && Localizer.isRtl) {
            setPaddingRight(v)
        } else {
            setPaddingLeft(v)
        }
    }

    fun setPaddingLeft(v: Float) {
        if (paddingLeft == v) return
        paddingLeft = v
        invalidate()
    }

    fun setPaddingRight(v: Float) {
        if (paddingRight == v) return
        paddingRight = v
        invalidate()
    }

    fun setPaddingEnd(v: Float) {
        if (autoSize && Localizer.isRtl) {
            setPaddingLeft(v)
        } else {
            setPaddingRight(v)
        }
    }

    fun setPaddingTop(v: Float) {
        if (paddingTop == v) return
        paddingTop = v
        invalidate()
    }

    fun setLabel(v: String) = setText(v)

    /**
     * Off stage no label is created yet, and doStageAdded creates it from the stored text.
     */
    fun setText(v: String?) {
        if (text === v) return
        text = v
        var label = label
        if (label == null && getStage() != null) {
            label = ensureLabel()
        }
        if (label != null) {
            label.setText(text ?: "")
        }
        invalidate()
    }

    fun getState(): Int {
        return state
    }

    override fun setFocusEnabled(v: Boolean) {
        super.setFocusEnabled(v)
        applyIconColors()
        applyLabelColors()
    }

    /**
     * Marks the icon for a rebuild, which reapplies its colours and the halving of alpha for a
     * disabled button.
     */
    override fun setWorldEnabled(v: Boolean) {
        if (super.isWorldEnabled() == v) return
        super.setWorldEnabled(v)
        needsIconUpdate = true
        invalidate()
    }

    override fun updateWorldTransform() {
        super.updateWorldTransform()
        updateAlphaSkin()
    }

    /**
     * Runs the pending skin and icon updates before measuring, because resizeToContent reads the
     * current icon.
     */
    override fun doLayout() {
        if (layoutDirty || needsSkinUpdate) {
            updateSkin()
        }
        if (needsIconUpdate) {
            updateIcon()
        }
        resizeToContent()
        val skin = this.currentSkin
        var x = 0f
        var y: Float
        if (skin != null) {
            DisplayUtils.setSize(skin, measuredWidth, measuredHeight)
            if (skin is AlphaSkin) {
                if (!cornerRadius.isNaN()) skin.cornerRadius = cornerRadius.toInt()
                skin.apply()
            }
            // Rotates a pressed toggle's skin by half a turn about its centre, which flips it in
            // place. Other states reset the rotation and the pivot.
            if (isToggle && state == STATE_DOWN) {
                y = Math.floor(height / 2.0).toFloat()
                skin.setX(Math.floor(width / 2.0).toFloat())
                skin.setY(y)
                skin.setPivotX(Math.floor(width / 2.0).toFloat())
                skin.setPivotY(y)
                skin.setRotation(Math.PI.toFloat())
            } else {
                skin.setX(0f)
                skin.setY(0f)
                skin.setPivotX(0f)
                skin.setPivotY(0f)
                skin.setRotation(0f)
            }
        }
        val label = label
        // This local differs from the mirrored property: it means autoSize in a right-to-left
        // locale, and it swaps icon and label for iconAlign 0.
        val mirrored = autoSize && Localizer.isRtl
        val icon = currentIcon
        if (icon != null) {
            // Align 0 puts the icon at the left padding, or at the right padding when mirrored.
            // Align 1 centres it. Align 2 puts it after the label and needs a label. For example,
            // with width 124, icon 24 and paddingRight 10, a mirrored icon goes to x 90.
            if (iconAlign == 0) {
                x = paddingLeft
                if (mirrored) x = width - icon.getWidth() - paddingRight
            } else if (iconAlign == 1) {
                x = width / 2f - icon.getWidth() / 2f
            }
            if (iconAlign == 2) {
                x = paddingLeft + checkNotNull(label).width + iconGap
            }
            y = height / 2f - icon.getHeight() / 2f
            icon.setX(Math.floor(x.toDouble()).toFloat())
            icon.setY(Math.floor(y.toDouble()).toFloat())
        }
        if (label != null) {
            if (icon != null) {
                if (iconAlign == 0) {
                    x = icon.getX() + icon.getWidth() + iconGap
                    // Mirrored, the label ends one gap before the icon. With the icon at 90, gap 4
                    // and a label 60 wide, the label starts at 26.
                    if (mirrored) x = icon.getX() - iconGap - label.width
                } else if (iconAlign == 2) {
                    x = paddingLeft
                }
            } else {
                x = paddingLeft
                // Without an icon, labelAlign 0 keeps the left padding, 1 centres the label and 2
                // pushes it to the right edge with no padding.
                if (labelAlign == 1) {
                    x = width / 2f - label.width / 2f
                }
                if (labelAlign == 2) {
                    x = width - label.width
                }
            }
            // Centres the label within the padded height. With measured height 44, label 18 and
            // padding 10 on each side, y is 10 + (44-18-20)/2 = 13.
            y = paddingTop + (measuredHeight - label.getHeight() - paddingTop - paddingBottom) / 2f
            label.setX(Math.floor(x.toDouble()).toFloat())
            label.setY(Math.floor(y.toDouble()).toFloat())
            applyLabelColors()
        }
    }

    /**
     * Adds the ticker listener again if names were registered while the button was off stage.
     */
    override fun doStageAdded() {
        val r = checkNotNull(getStage()).uiManager
        if (tickNameCount != 0) {
            r.getTicker().addListener(tickListener)
        }
        super.doStageAdded()
        val s = text
        if (s != null) {
            ensureLabel().setText(s)
        }
        onMotion.addListener(motionListener)
        refreshTint()
    }

    override fun doStageRemoved() {
        val r = checkNotNull(getStage()).uiManager
        if (tickNameCount != 0) {
            r.getTicker().removeListener(tickListener)
        }
        onMotion.removeListener(motionListener)
        super.doStageRemoved()
    }

    override fun dragged() {
        super.dragged()
        releaseIfPressed()
    }

    /**
     * Flips the icon, as in right-to-left layouts.
     */
    var mirrored: Boolean
        get() = iconEnabled
        /**
         * The JvmName keeps this setter apart from setMirrored, which has the same JVM signature.
         */
        @JvmName("putMirrored") set(value) = setIconEnabled(value)

    fun setMirrored(v: Boolean) {
        setIconEnabled(v)
    }

    private var selected = false

    fun isSelected(): Boolean = selected

    /**
     * A selected button shows its selected skin, as a focused one does.
     */
    fun setSelected(v: Boolean) {
        if (selected == v) return
        selected = v
        needsSkinUpdate = true
        invalidate()
    }

    var labelMarginLeft = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }
    var labelMarginTop = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    /**
     * The icon's width and height; NaN keeps the texture's size.
     */
    var iconSize = Float.NaN
        /**
         * A new size marks the icon for a rebuild, which applies the size to the icon.
         */
        @JvmName("putIconSize") set(value) {
            if (field == value) return
            field = value
            needsIconUpdate = true
            invalidate()
        }

    /**
     * The up skin, as the style set it.
     */
    val skin: DisplayObject?
        get() = upSkin

    val clicked: Signal<Event>
        get() = onPress

    fun initialize() {
        init()
    }

    /**
     * False keeps the skin from showing the pressed state.
     */
    var isPressable = true

    /**
     * The skin's frame (border) width.
     */
    var frame = 0

    /**
     * The skin's corner radius; NaN leaves the skin's own.
     */
    var cornerRadius = Float.NaN
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    /**
     * The button's look: 0 regular, 1 small (the debug panel's).
     */
    var style = 0
        private set

    /**
     * Only invalidates. Nothing else in the button reads the value.
     */
    fun setStyle(value: Int) {
        if (style == value) return
        style = value
        invalidate()
    }

    fun getIconAlign(): Int = iconAlign

    fun getIconAlpha(): Float = iconAlpha

    fun setIconAlpha(v: Float) {
        if (iconAlpha == v) return
        iconAlpha = v
        applyIconColors()
    }

    fun getAlphaName(): String? = alphaName

    fun getColorName(): String? = colorName

    /**
     * Buttons start in STATE_UP.
     */
    companion object {
        const val STATE_UP = 1
        const val STATE_DOWN = 2
    }
}

// Property forms of the members above, for callers that use them (the fields themselves are private).
var Button2.iconAlign: Int
    get() = getIconAlign()
    set(value) = setIconAlign(value)

/**
 * The iconAlpha setter reapplies the colours at once, without a layout pass.
 */
var Button2.iconAlpha: Float
    get() = getIconAlpha()
    set(value) = setIconAlpha(value)

var Button2.icon: TextureSprite?
    get() = getIcon()
    set(value) = setIcon(value)

var Button2.upSkin: DisplayObject?
    get() = getUpSkin()
    set(value) = setUpSkin(value)

/**
 * Setting a name through these properties also changes the ticker registration count.
 */
var Button2.alphaName: String?
    get() = getAlphaName()
    set(value) = setAlphaName(value)

var Button2.colorName: String?
    get() = getColorName()
    set(value) = setColorName(value)
