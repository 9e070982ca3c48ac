/*
 * Draws a water-tower landscape part that prints the location title on its tank and tints its
 * body, label and optional snow to match the landscape light. On attach it finds the "body" child
 * and the optional "snow" child, creates the label and lays it out. Context changes either rerun
 * the full layout or only retint. Layout splits the title into at most two lines, picks a smaller
 * font step as the widest line grows, centres the text, and always finishes with the lighting
 * step. A single color transform object is reused by every tint step.
 */
package app.americana

import color.ColorTransformUtil
import color.createColorTransform
import font.FontStyleFactory
import font.TextField
import observable.LandscapeContextDelta
import rs.lib.mp.pixi.DisplayObject
import sky.light.GarlandLamp
import yo.lib.mp.gl.landscape.core.LandscapePart

class WaterTower : LandscapePart("waterTower") {
    private val colorTransform = createColorTransform()
    private lateinit var body: DisplayObject
    private var snow: DisplayObject? = null
    private lateinit var txt: TextField

    /**
     * The garland lamp is added once, at construction, so it belongs to this part before any
     * attach.
     */
    init {
        val lamp = GarlandLamp("garland")
        lamp.setDistance(1200f)
        lamp.setStyle(4)
        lamp.speed = 0.5f
        add(lamp)
    }

    /**
     * Uses txt, so it may only run after doAttach has created the label.
     */
    private fun update() {
        val vectorScale = this.vectorScale
        var title = context.getLocation().requireInfo().formatTitle()
        txt.setText(title)
        val size = txt.style.size
        val width = 62 * vectorScale
        val padding = 12 * vectorScale
        // The base scale makes the font's size render as 12 vector-scaled units; for example, size
        // 24 at vectorScale 1 gives 0.5.
        var scale = padding / size
        txt.setText(title)
        txt.setScaleX(scale)
        txt.setScaleY(scale)
        var labelWidth = (txt.getWidth() * scale).toInt()
        val lines = ArrayList<String>()
        // Only the first space splits the title, so "New York City" becomes "New" and "York City".
        var index = title.indexOf(" ")
        if (index != -1) {
            lines.add(title.substring(0, index))
            lines.add(title.substring(index + 1))
        } else {
            index = title.indexOf("-")
            if (index != -1) {
                // The hyphen stays at the end of the first line.
                lines.add(title.substring(0, index + 1))
                lines.add(title.substring(index + 1))
            } else if (labelWidth * scale > width) {
                // A long title with no space or hyphen is cut at its midpoint, rounded down: 11
                // characters give lines of 5 and 6.
                val splitAt = (title.length.toFloat() / 2f).toInt()
                lines.add(title.substring(0, splitAt))
                lines.add(title.substring(splitAt))
            } else {
                lines.add(title)
            }
        }
        var n = lines.size
        var maxWidth = 0
        title = ""
        for (i in 0 until n) {
            if (i != 0) {
                title += "\n"
            }
            val line = lines[i]
            txt.setText(line)
            val lineWidth = (txt.getWidth() * scale).toInt()
            if (lineWidth > maxWidth) {
                maxWidth = lineWidth
            }
            title += line
        }
        // The thresholds are checked from smallest to largest, so the last one that matches wins.
        // A widest line of 55 units at vectorScale 1 passes 36 and 50 and gets 10. Below 36 the
        // size stays 14.
        var fontSize = if (maxWidth > 36 * vectorScale) 12 else 14
        if (maxWidth > 50 * vectorScale) {
            fontSize = 10
        }
        if (maxWidth > 60 * vectorScale) {
            fontSize = 8
        }
        if (maxWidth > 120 * vectorScale) {
            fontSize = 4
        }
        // 14 is the base step, so 14 keeps the base scale and 10 shrinks it to 10/14 of it.
        scale = scale * fontSize / 14f
        txt.setScaleX(scale)
        txt.setScaleY(scale)
        val textCenterX = 40 * vectorScale
        val textCenterY = 43 * vectorScale
        txt.setText(title)
        // Width and height are read unscaled, so they are multiplied by scale before the text is
        // centred on (40, 43) vector units.
        txt.setX(textCenterX - (txt.getWidth() * scale) / 2f)
        txt.setY(textCenterY - (txt.getHeight() * scale) / 2f)
        updateLight()
    }

    private fun updateLight() {
        context.fillColorTransform(this.colorTransform, 1200f)
        body.setColorTransform(this.colorTransform)

        context.fillColorTransform(this.colorTransform, 1200f)
        val textTransform = txt.requestColorTransform()
        // Setting color 0 and then multiplying by the landscape transform gives the label a tint
        // driven only by the light.
        ColorTransformUtil.setColor(textTransform, 0)
        ColorTransformUtil.multiply(textTransform, this.colorTransform)
        txt.applyColorTransform()
        txt.setAlpha(0.4f)
        val snow = snow
        if (snow != null) {
            // Snow is filled with its own "snow" variant at the same 1200 distance, so it can be
            // lit differently from the body.
            context.fillColorTransform(this.colorTransform, 1200f, "snow")
            snow.setColorTransform(this.colorTransform)
        }
    }

    override fun doAttach() {
        body = container.getChildByName("body")
        snow = container.getChildByNameOrNull("snow")
        val textStyle = checkNotNull(context.stage.uiManager.skinStyles).mediumFontStyle
        txt = FontStyleFactory.create(textStyle)
        txt.name = "label"
        txt.setColor(0)
        txt.setTextColor(2)
        container.addChild(txt)
        update()
    }

    /**
     * A full change reruns the layout, which already ends in updateLight. A light-only change just
     * retints.
     */
    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        when {
            delta.all -> update()
            delta.light -> updateLight()
        }
    }

    override fun doDetach() {
        // Removes the label made in doAttach, so the next attach builds a fresh one.
        container.removeChild(txt)
    }

    companion object
}
