package physics

import app.sound.DelayTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject

/**
 * A stick swinging on its pivot under a side force (the wind): a damped spring on the display
 * object's rotation. It ticks on its own timer while on; a zero force lets it settle back to 0.
 */
class Stick(private var dob: DisplayObject) {
    var name: String? = null

    /**
     * The mass the force pushes: a heavier stick swings slower.
     */
    var weight = 1f

    /**
     * The share of the angular speed kept each tick.
     */
    var friction = 0.95f

    private var stiffness = 30f
    private var length = 1f
    private var force = 0f
    private var angle = 0f
    private var speed = 0f
    private var isTimerOn = true
    private val timer = DelayTimer(TICK_MS)

    private val onTick = EventListener<Event> { step() }

    init {
        timer.onTick.addListener(onTick)
    }

    fun setStiffness(value: Float) {
        stiffness = value
    }

    fun setDamping(value: Float) {
        friction = value
    }

    fun setLength(value: Float) {
        length = value
    }

    fun setForce(value: Float) {
        force = value
        validateTimer()
    }

    fun applyWind(value: Float) = setForce(value)

    fun setTimerOn(value: Boolean) {
        isTimerOn = value
        validateTimer()
    }

    /**
     * Swings [value] instead; the old object is put back upright.
     */
    fun attachTo(value: DisplayObject) {
        if (dob === value) return
        dob.rotation = 0f
        dob = value
        dob.rotation = angle
    }

    fun dispose() {
        timer.onTick.removeListener(onTick)
        timer.stop()
    }

    private fun validateTimer() {
        val run = isTimerOn && (force != 0f || !isSettled())
        if (run == timer.isRunning) return
        if (run) timer.start() else timer.stop()
    }

    private fun isSettled(): Boolean = Math.abs(angle) < SETTLE_EPSILON && Math.abs(speed) < SETTLE_EPSILON

    private fun step() {
        val dt = TICK_MS / 1000f
        // A pendulum: the force pushes the weight sideways, the stiffness pulls it back upright,
        // so it rests where tan(angle) = force / (weight * stiffness); a longer stick swings slower.
        val torque = force / weight * Math.cos(angle.toDouble()).toFloat() - stiffness * Math.sin(angle.toDouble()).toFloat()
        speed += torque / length * dt
        speed *= friction
        angle += speed * dt
        dob.rotation = angle
        validateTimer()
    }

    private companion object {
        const val TICK_MS = 33L
        const val SETTLE_EPSILON = 0.0005f
    }
}
