/*
 * Keeps a sound context, but update and dispose both return without doing anything.
 */
package yo.lib.sound.americana

import yo.lib.mp.gl.sound.SoundContext

class AmericanaAmbientSoundController(private val soundContext: SoundContext) {

    fun update() {
        return
    }

    fun dispose() {
        return
    }
}
