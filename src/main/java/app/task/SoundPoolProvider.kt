package app.task

import yo.lib.mp.gl.sound.SoundContext

/**
 * The sound pool a landscape's ambient sounds load their clips into: the one its sound context
 * holds.
 */
object SoundPoolProvider {
    @JvmStatic
    fun getPool(soundContext: SoundContext): SoundPool = soundContext.pool
}
