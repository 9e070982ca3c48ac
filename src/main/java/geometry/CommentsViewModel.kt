package geometry

import app.ui.UiControl
import rs.lib.mp.pixi.ColorQuad

/**
 * The time bar's tomorrow strip: with a fixed day, a line under the part of the bar that shows
 * tomorrow, from tomorrow's start to the right margin; hidden otherwise.
 */
class CommentsViewModel(private val timeBar: HudWidget) : UiControl() {
    private val line = ColorQuad()

    init {
        line.setColor(0xffffff)
        addChild(line)
    }

    override fun doLayout() {
        val stage = stage ?: return
        val dp = stage.uiManager.dpiScale
        val height = 2 * dp
        val tomorrowStart = timeBar.moment.getLocalDay() + DAY_MS
        val left = timeBar.timeToX(tomorrowStart)
        val right = getWidth() - timeBar.marginX
        val shown = timeBar.isFixedDay && timeBar.moment.isToday() && left < right
        line.setVisible(shown)
        if (shown) {
            val x1 = timeBar.flipX(left)
            val x2 = timeBar.flipX(right)
            line.setX(minOf(x1, x2))
            line.setY(0f)
            line.setWidth(Math.abs(x2 - x1))
            line.setHeight(height)
        }
        updateSize(getWidth(), height, false)
    }

    companion object {
        private const val DAY_MS = 86400000L
    }
}
