/*
 * A horizontally laid out DebugContainer holding an optional icon followed by a text field,
 * aligned with DebugLayout.CENTER.
 */
package ui.scroll

import layout.DebugLayout
import layout.HorizontalLayout
import rs.lib.mp.pixi.TextureSprite
import font.TextField

/**
 * UI label control containing optional icon and text.
 * Default layout is horizontal.
 */
class LabeledLayout(icon: TextureSprite?, txt: TextField) : DebugContainer(HorizontalLayout()) {
    val label: TextField

    init {
        (layout as HorizontalLayout).setAlign(DebugLayout.CENTER)
        icon?.let{ addChild(icon) }
        addChild(txt)
        label = txt
    }

    constructor(txt: TextField): this(null, txt)

    fun setSpacing(gap: Float) {
        (layout as HorizontalLayout).setGap(gap)
    }

    fun setText(s: String?) {
        // Null is stored as an empty string, so passing null while the text is empty still sets it
        // and invalidates once.
        if (label.text == s) return
        label.text = s ?: ""
        invalidate()
    }
}
