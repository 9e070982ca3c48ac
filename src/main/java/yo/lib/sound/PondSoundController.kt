package yo.lib.sound

import yo.lib.mp.gl.sound.LoopSoundController
import yo.lib.mp.gl.sound.SoundContext

/**
 * The pond's water loop; it is silent once the pond freezes (a temperature below 0).
 */
class PondSoundController(soundContext: SoundContext) : LoopSoundController(soundContext, "pond_loop_1") {
    override fun computeVolume(): Float {
        val temperature = soundContext.temperature
        if (!temperature.isNaN() && temperature < 0f) return 0f
        return 0.1f
    }
}
