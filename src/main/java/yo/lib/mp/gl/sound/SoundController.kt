package yo.lib.mp.gl.sound

import app.task.SoundPool

/**
 * A source of ambient sound in a landscape, played through its [soundContext].
 */
open class SoundController(@JvmField val soundContext: SoundContext) {
    val pool: SoundPool
        get() = soundContext.pool

    open fun dispose() {
        // to override
    }
}
