package yo.lib.mp.gl.sound

import app.task.SoundPool

/**
 * A source of ambient sound in a landscape, played through its [soundContext]. The owner turns
 * it on with [setActive]; the first activation calls [onResume] with firstTime true.
 */
open class SoundController(@JvmField val soundContext: SoundContext) {
    val pool: SoundPool
        get() = soundContext.pool

    private var active = false
    private var paused = false
    private var resumed = false

    fun isActive(): Boolean = active

    fun isPaused(): Boolean = paused

    fun setActive(value: Boolean) {
        if (active == value) return
        active = value
        if (value) {
            onResume(!resumed)
            resumed = true
        }
    }

    open fun setPaused(paused: Boolean) {
        this.paused = paused
    }

    open fun onResume(firstTime: Boolean) {
        // to override
    }

    open fun dispose() {
        // to override
    }
}
