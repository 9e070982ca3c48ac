package geometry

import app.ui.UiControl
import rs.lib.mp.pixi.ColorQuad

/**
 * The time bar's hour marks: one thin tick at each whole local hour between the bar's margins,
 * placed by the bar's time-to-x mapping, so the ticks follow its scale for today and for a whole
 * day.
 */
class DayGrid(private val timeBar: HudWidget) : UiControl() {
    private val ticks = ArrayList<ColorQuad>()

    override fun doLayout() {
        val stage = stage ?: return
        val dp = stage.uiManager.dpiScale
        val tickHeight = 3 * dp
        val right = getWidth() - timeBar.marginX
        val first = timeBar.xToTime(timeBar.marginX)
        val last = timeBar.xToTime(right)
        var time = first - Math.floorMod(first, HOUR_MS) + HOUR_MS
        var n = 0
        while (time < last) {
            val x = timeBar.timeToX(time)
            if (x >= timeBar.marginX && x <= right) {
                if (n == ticks.size) {
                    val q = ColorQuad()
                    q.setColor(0xffffff)
                    ticks.add(q)
                    addChild(q)
                }
                val q = ticks[n++]
                q.setVisible(true)
                q.setWidth(dp)
                q.setHeight(tickHeight)
                q.setX(timeBar.flipX(x - dp / 2))
                q.setY(0f)
            }
            time += HOUR_MS
        }
        for (i in n until ticks.size) ticks[i].setVisible(false)
        updateSize(getWidth(), tickHeight, false)
    }

    companion object {
        private const val HOUR_MS = 3600000L
    }
}
