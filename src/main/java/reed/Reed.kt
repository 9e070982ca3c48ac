package reed

import app.sound.DelayTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import kotlin.math.PI
import kotlin.math.sin

/**
 * One reed of a reed bed. Its display object leans by the wind's bend ([setOffset], in radians)
 * and, while it plays, sways about it with its own period as a damped spring, on its own timer.
 */
class Reed(val displayObject: DisplayObject) {
    var name: String? = null
        private set

    /**
     * Seconds of one sway.
     */
    private var period = 6f

    /**
     * The share of the swing speed kept each tick.
     */
    private var damping = 0.9f

    private var offset = 0f
    private var angle = 0f
    private var speed = 0f
    private var phase = 0f
    private var isPlay = false
    private val timer = DelayTimer(TICK_MS)

    private val onTick = EventListener<Event> { step() }

    init {
        timer.onTick.addListener(onTick)
    }

    fun setName(value: String?) {
        name = value
    }

    fun setPeriod(value: Float) {
        period = value
    }

    fun setDamping(value: Float) {
        damping = value
    }

    /**
     * The bend the wind gives; a reed that does not play stands at it at once.
     */
    fun setOffset(value: Float) {
        offset = value
        if (!isPlay) reset()
    }

    fun setPlay(value: Boolean) {
        if (isPlay == value) return
        isPlay = value
        if (value) timer.start() else timer.stop()
    }

    /**
     * Puts the reed at rest on its bend, with no swing left.
     */
    fun reset() {
        angle = offset
        speed = 0f
        phase = 0f
        displayObject.rotation = angle
    }

    fun dispose() {
        timer.onTick.removeListener(onTick)
        timer.stop()
        displayObject.rotation = 0f
    }

    private fun step() {
        val dt = TICK_MS / 1000f
        val omega = (2 * PI / period).toFloat()
        phase += omega * dt
        // The bend breathes by a tenth with the reed's own period; the spring follows it.
        val target = offset * (1f + SWAY * sin(phase))
        speed += (target - angle) * omega * omega * dt
        speed *= damping
        angle += speed * dt
        displayObject.rotation = angle
    }

    private companion object {
        const val TICK_MS = 33L
        const val SWAY = 0.1f
    }
}
