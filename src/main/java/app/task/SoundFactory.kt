/*
 * Picks the platform classes: Sounds are PlatformSound and pools are PlatformSoundPool.
 */
package app.task

import audio.PlatformSound
import audio.PlatformSoundPool

object SoundFactory {

    fun createSound(manager: SoundManager, path: String): Sound {
        return PlatformSound(manager, path)
    }

    fun createPool(manager: SoundManager): SoundPool {
        return PlatformSoundPool(manager)
    }

}
