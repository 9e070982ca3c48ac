/*
 * Draws a centered horizontal row of crumbCount sprites: one selected sprite plus crumbCount - 1
 * plain sprites that share crumbTexture. The setters store their values and invalidate. doLayout
 * then trims or grows the plain sprite pool, places each crumb and sizes the control.
 * setSelectedCrumbTexture must be called before a layout with two or more crumbs, because
 * selectedCrumb is lateinit.
 */
package ui.crumb

import app.ui.UiControl
import kotlin.math.floor
import rs.lib.mp.pixi.RenderTextureDrawer
import rs.lib.mp.pixi.TextureSprite

class CrumbBar : UiControl() {
    private var crumbCount: Int = 0
    private var selectedIndex: Int = 0
    private lateinit var selectedCrumb: TextureSprite
    private var crumbTexture: RenderTextureDrawer? = null
    private val crumbs = ArrayList<TextureSprite>()
    private var styleName = "CrumbBar"

    fun setSelectedIndex(i: Int) {
        if (this.selectedIndex == i) return
        this.selectedIndex = i
        this.invalidate()
    }

    override fun doLayout() {
        val scale = requireStage().uiManager.dpiScale
        // Without a plain crumb texture, layout does nothing.
        val crumbTexture = this.crumbTexture ?: return
        var count = this.crumbs.size
        // Trims the pool from the end down to crumbCount - 1. Example: 5 sprites with crumbCount 3
        // means j runs 2, 3, 4, so three are removed and two remain.
        if (this.crumbCount != 0 && this.crumbCount - 1 < this.crumbs.size) {
            val i = count
            var j = this.crumbCount - 1
            while (j < i) {
                val crumb = this.crumbs.removeAt(count - 1)
                count -= 1
                this.removeChild(crumb)
                j += 1
            }
        }
        // With zero or one crumb, nothing is placed or sized.
        if (this.crumbCount <= 1) return
        if (this.crumbCount - 1 > count) {
            while (count < this.crumbCount - 1) {
                val crumb = TextureSprite(crumbTexture)
                this.crumbs.add(crumb)
                this.addChild(crumb)
                count += 1
            }
        }
        // An out-of-range selection leaves positions and size as they were.
        if (this.selectedIndex >= this.crumbCount) return
        if (this.selectedCrumb.parent == null) {
            this.addChild(this.selectedCrumb)
        }
        val spacing = 16f * scale
        val yOffset = 4f * scale
        var crumbIndex = 0
        for (itemIndex in 0 until this.crumbCount) {
            val crumb = if (this.selectedIndex == itemIndex) this.selectedCrumb else this.crumbs[crumbIndex++]
            // Example: width 200, scale 1, crumbCount 4 gives 4 / 2 = 2, so centers fall at 100 +
            // (i - 1.5) * 16, which is 76, 92, 108 and 124.
            val x = this.getWidth() / 2 + (itemIndex - this.crumbCount / 2 + 0.5) * spacing - crumb.getWidth() / 2
            crumb.setX(floor(x).toFloat())
            // Each crumb is vertically centered on yOffset, so its upper half extends above y = 0.
            crumb.setY(floor((yOffset - crumb.getHeight() / 2).toDouble()).toFloat())
        }
        val width = this.getWidth()
        // The height runs from 0 to yOffset plus the full selected crumb height, with 2 px added.
        val height = yOffset + this.selectedCrumb.getHeight() + 2
        this.updateSize(width, height, false)
        // A disabled bar is drawn at half alpha.
        this.setAlpha(if (this.isWorldEnabled()) 1f else 0.5f)
    }

    fun setCrumbCount(i: Int) {
        if (this.crumbCount == i) return
        this.crumbCount = i
        this.invalidate()
    }

    fun setCrumbTexture(texture: RenderTextureDrawer?) {
        this.crumbTexture = texture
        invalidate()
    }

    fun setSelectedCrumbTexture(subTexture: RenderTextureDrawer) {
        this.selectedCrumb = TextureSprite(subTexture)
        invalidate()
    }

    override fun getStyleName(): String {
        return styleName
    }

    companion object {
    }
}
