package app.ui

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Sized

/**
 * A control's background: its content (a nine-slice, a quad or a sprite) stretched over the skin's
 * size and tinted from the UI manager's values named by colorKey and alphaKey (darkColorKey and
 * darkAlphaKey while dark), or from color and darkColor where no key is given. While pressed the
 * content shows highlightAlpha (so does a highlighted skin, see AlphaSkin). The skin's own alpha
 * multiplies all of it, so alpha 0 hides it.
 */
open class ColorSkin(content: DisplayObject? = null) : AlphaSkin(content) {
    var colorKey: String? = null
    var alphaKey: String? = null
    var darkColorKey: String? = null
    var darkAlphaKey: String? = null
    private var skinColor = -1
    var darkColor = -1
    var highlightAlpha = Float.NaN
    var dark = false
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    /**
     * The colour goes to the content, not to the skin's own colour transform.
     */
    override fun getColor(): Int = skinColor

    override fun setColor(value: Int) {
        if (skinColor == value) return
        skinColor = value
        invalidate()
    }

    override fun doLayout() {
        val content = content ?: return
        (content as? Sized)?.setSize(width, height)
        val uiManager = stage?.uiManager
        val colorKey = if (dark) darkColorKey ?: colorKey else colorKey
        val alphaKey = if (dark) darkAlphaKey ?: alphaKey else alphaKey
        var c = if (dark && darkColor != -1) darkColor else if (backgroundColor != -1) backgroundColor else skinColor
        if (colorKey != null && uiManager != null) c = uiManager.getColor(colorKey)
        if (c != -1) content.setColor(c)
        var a = 1f
        if (alphaKey != null && uiManager != null) a = uiManager.getAlpha(alphaKey)
        if ((pressed || isHighlighted) && !highlightAlpha.isNaN()) a = highlightAlpha
        if (!a.isNaN() && alphaEnabled) a *= 0.5f
        if (!a.isNaN()) content.alpha = a
    }
}
