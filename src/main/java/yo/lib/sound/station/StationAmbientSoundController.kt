/*
 * Keeps a sound context, but its update and dispose perform no work.
 */
package yo.lib.sound.station

import yo.lib.mp.gl.sound.SoundContext

class StationAmbientSoundController(private val soundContext: SoundContext) {

    fun update() = Unit

    fun dispose() {
        
    }
}
