package app.station

import app.task.SoundManager

/**
 * Answers a tap on the weathercock or the barber's scissors of house 3 with their sound.
 */
class StationEffectController(private val landscape: StationLandscape2) {

    fun startCock() {
        playSound("yolib/rooster-1")
    }

    fun startScissors() {
        playSound("yolib/scissors-1")
    }

    private fun playSound(name: String) {
        val soundPool = landscape.context.soundPlayer ?: return
        soundPool.playSound(name, SoundManager.scaleLazy * 0.1f, 0f, 0)
    }
}
