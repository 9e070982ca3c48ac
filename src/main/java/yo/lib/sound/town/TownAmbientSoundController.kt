/*
 * Holds a sound context but plays nothing, and dispose releases nothing.
 */
package yo.lib.sound.town

import yo.lib.mp.gl.sound.SoundContext

class TownAmbientSoundController(private val soundContext: SoundContext) {
    fun dispose() {
    }
}
