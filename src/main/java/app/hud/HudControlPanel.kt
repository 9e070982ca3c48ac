package app.hud

import app.sound.DelayTimer
import app.state.Devices
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.PointF2
import kotlin.math.abs

/**
 * The HUD's touches: a touch held on the HUD for [LONG_PRESS_MS] without moving further than the
 * touch slop is a long press. Listeners of [onLongPress] may mark its event consumed.
 */
class HudControlPanel(private val view: HudView) {
    val onLongPress = Signal<Event>()
    private val timer = DelayTimer(LONG_PRESS_MS, 1)
    private var downPoint: PointF2? = null

    private val tickListener = EventListener<Event> {
        downPoint = null
        onLongPress.dispatch(Event())
    }

    private val motionListener = EventListener<PixiEvent> { e ->
        // Actions: 0 down, 1 up, 2 move, 3 cancel
        when (e.action) {
            0 -> {
                downPoint = PointF2(e.getX(), e.getY())
                timer.reset()
                timer.start()
            }
            2 -> {
                val p = downPoint
                if (p != null && (abs(e.getX() - p.x) > Devices.getTouchSlop() || abs(e.getY() - p.y) > Devices.getTouchSlop())) {
                    cancel()
                }
            }
            else -> cancel()
        }
    }

    init {
        timer.onTick.add(tickListener)
        view.onMotion.add(motionListener)
    }

    private fun cancel() {
        downPoint = null
        timer.stop()
    }

    fun dispose() {
        view.onMotion.remove(motionListener)
        timer.dispose()
    }

    companion object {
        const val LONG_PRESS_MS = 500L
    }
}
