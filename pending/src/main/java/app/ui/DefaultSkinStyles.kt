package app.ui

import font.TextStyle
import graphics.RoundRect
import app.state.Devices
import rs.lib.mp.gl.display.SceneGraphNode
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.Stage
import kotlin.math.roundToInt

class DefaultSkinStyles(uiManager: UiManager) : SkinStyles() {
    private open inner class ButtonSkinHandler : ControlHandler() {
        override fun handle(control: UiControl) {
            val c = control as Button2
            c.setFontStyle(smallFontStyle)
            applyButtonStyle(c)
            // Each control gets its own skin node built on the shared round rectangle.
            val node = SceneGraphNode(roundRect)
            val skin = NineSlice(node)
            skin.name = "skin"
            skin.setColor(0x4876A5)
            skin.setDefaultAlpha(0.8f)
            skin.setPressedAlpha(0.4f)
            c.setSkin(skin)
        }
    }

    private inner class MonitorSkinHandler : ControlHandler() {
        override fun handle(control: UiControl) {
            val c = control as NanoMonitor
            applyButtonStyle(c)
            val node = SceneGraphNode(roundRect)
            val skin = NineSlice(node)
            skin.name = "skin"
            skin.setColor(0x4876A5)
            skin.setDefaultAlpha(0.8f)
            c.setSkin(skin)
            c.setFontStyle(smallFontStyle)
        }
    }

    /**
     * UI scale multiplies every pixel size below. For example, scale 2 gives a minimum button size
     * of 84.
     */
    private var scale =
        uiManager.scale
    private val roundRect: RoundRect

    init {

        // Registered in the constructor rather than defineStyles, so clear() drops these handlers.
        registerHandler(ButtonSkinHandler(), "RsButton")
        registerHandler(MonitorSkinHandler(), "NanoMonitor")

        val fontFamily = FontFamilies
        smallFontStyle = TextStyle(fontFamily.defaultFont(), smallSize)
        mediumFontStyle = TextStyle(fontFamily.defaultFont(), mediumSize)
        var textureAtlas = checkNotNull(Stage.getInstance()!!.textureAtlas)
        var drawable = checkNotNull(textureAtlas.getTexture("round-rect"))
        // The slice insets come from the texture's corner geometry and scale with the UI scale.
        roundRect = RoundRect(
            drawable,
            Rect2(12 * scale, 12 * scale, 4 * scale, 5 * scale)
        )
    }

    private fun applyButtonStyle(c: Button2) {
        c.setPaddingTop(4 * scale)
        c.setPaddingBottom(4 * scale)

        c.setPaddingLeft(8 * scale)
        c.setPaddingRight(8 * scale)

        c.setGap(6 * scale)

        c.setMinWidth(42 * scale)
        c.setMinHeight(42 * scale)
        // Overrides any font set before this call. ButtonSkinHandler then sets the small font
        // again after calling it.
        c.setFontStyle(mediumFontStyle)
        c.setPressedEffect("alpha")
        c.setFocusedEffect("color")
    }

    private val smallSize: Int
        get() {
            // A compact screen uses 15 per scale unit, otherwise 17, rounded. For example, scale
            // 1.5 gives 23 or 26.
            return (if (Devices.isCompactScreen()) 15 * scale else 17 * scale).roundToInt()
        }

    private val mediumSize: Int
        get() {
            return (if (Devices.isLargeScreen() || Devices.isExtraLargeScreen()) 21 * scale else 18 * scale).roundToInt()
        }

    override fun defineStyles() {
    }

}
