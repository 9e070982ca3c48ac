/*
 * Draws a thin quad along the bottom edge of the clock panel. doAdded must run before layout,
 * because it creates the quad and sets its height from the DPI scale.
 */
package galnorel

import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.DisplayContainer

class TimeHeader(private val panel: ClockView) : DisplayContainer() {
    private lateinit var timeTop: ColorQuad
    private var lineHeight: Int = 0


    fun layout() {
        timeTop.x = 0f
        timeTop.width = panel.width.toFloat()
        // With scale 2 the line is 4 high, so a panel 100 high puts it at y 96.
        timeTop.y = (panel.height - lineHeight).toFloat()
    }

    override fun doAdded() {
        super.doAdded()
        lineHeight = (2 * requireStage().uiManager.dpiScale).toInt()
        timeTop = ColorQuad()
        timeTop.height = lineHeight.toFloat()
        addChild(timeTop)
    }


}
