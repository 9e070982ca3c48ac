/*
 * Skin styles that register two control handlers, for the "RsButton" and "NanoMonitor" style
 * names. Both handlers give the control shared padding, minimum size and font through
 * applyButtonStyle, then a ColorSkin over a nine-slice of the atlas region "round-rect". Every
 * size is multiplied by uiManager.dpiScale. The handlers are registered before the fonts and
 * roundRect are assigned, which works because they only run later, when a control's init calls
 * applyHandler.
 */
package app.ui

import font.TextStyle
import rs.lib.mp.gl.display.NineSliceContainer
import textures.NineSliceTextures
import app.state.Devices
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.Stage
import kotlin.math.roundToInt

class DefaultSkinStyles(uiManager: UiManager) : SkinStyles() {
    private open inner class ButtonSkinHandler : ControlHandler() {
        override fun handle(control: UiControl) {
            val c = control as Button2
            // applyButtonStyle sets the medium font, so setting the small font after it means
            // buttons end up with the small one.
            applyButtonStyle(c)
            c.fontStyle = smallFontStyle
            val node = NineSliceContainer(roundRect)
            val skin = ColorSkin(node)
            skin.name = "skin"
            skin.setColor(0x4876A5)
            skin.alpha = 0.8f
            skin.highlightAlpha = 0.4f
            c.setUpSkin(skin)
        }
    }

    private inner class MonitorSkinHandler : ControlHandler() {
        override fun handle(control: UiControl) {
            // NanoMonitor is passed to applyButtonStyle, so it must be a Button2.
            val c = control as NanoMonitor
            applyButtonStyle(c)
            val node = NineSliceContainer(roundRect)
            val skin = ColorSkin(node)
            skin.name = "skin"
            skin.setColor(0x4876A5)
            skin.alpha = 0.8f
            c.setUpSkin(skin)
            c.fontStyle = smallFontStyle
        }
    }

    private var scale =
        uiManager.dpiScale
    private val roundRect: NineSliceTextures

    init {

        registerHandler(ButtonSkinHandler(), "RsButton")
        registerHandler(MonitorSkinHandler(), "NanoMonitor")

        smallFontStyle = TextStyle(UiFonts.primaryFont(), smallSize)
        mediumFontStyle = TextStyle(UiFonts.primaryFont(), mediumSize)
        var textureAtlas = Stage.getInstance().getAtlas()
        var drawable = textureAtlas.getRegion("round-rect")
        // The slice rectangle is scaled by dpiScale; at scale 2 it is (24, 24, 8, 10).
        roundRect = NineSliceTextures(
            drawable,
            Rect2(12 * scale, 12 * scale, 4 * scale, 5 * scale)
        )
    }

    private fun applyButtonStyle(c: Button2) {
        c.setPaddingTop(4 * scale)
        c.setPaddingBottom(4 * scale)

        c.setPaddingLeft(8 * scale)
        c.setPaddingRight(8 * scale)

        c.setIconGap(6 * scale)

        c.setMinWidth(42 * scale)
        c.setMinHeight(42 * scale)
        c.fontStyle = mediumFontStyle
        c.setAlphaName("alpha")
        c.setColorName("color")
    }

    private val smallSize: Int
        get() {
            // Rounded to whole pixels: at scale 1.5 this gives 23 on small screens and 26
            // otherwise.
            return (if (Devices.isSmallScreen()) 15 * scale else 17 * scale).roundToInt()
        }

    private val mediumSize: Int
        get() {
            return (if (Devices.isLargeScreen()) 21 * scale else 18 * scale).roundToInt()
        }

    override fun defineStyles() {
    }

}
