/*
 * Builds the valley sound from wind, bird, cricket and sheep-flock controllers that share one
 * SoundContext, plus a town clock controller that takes the sound manager and landscape context
 * directly. start() subscribes to landscape changes and refreshes once. After that, a refresh runs
 * on full, reset or moment-model astronomy deltas. setPlay goes to both the context and the clock.
 */
package yo.lib.sound

import app.sound.Ticker
import observable.LandscapeContext
import observable.LandscapeContextDelta
import wind.WindModel
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import yo.lib.mp.gl.sound.BirdMultiSoundController
import yo.lib.mp.gl.sound.CricketSoundController
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSoundController
import yo.lib.sound.town.TownClockSoundController

class ValleySoundController(private val landscapeContext: LandscapeContext, windModel: WindModel) {
    private val soundContext = SoundContext(landscapeContext.soundManager, landscapeContext)
    private val windController = WindSoundController(soundContext, windModel)
    private val birdMultiController = BirdMultiSoundController(soundContext)
    private val cricketController = CricketSoundController(soundContext)
    private val clockController = TownClockSoundController(landscapeContext.soundManager, landscapeContext)
    private val sheepFlockController = SheepFlockSoundController(soundContext)

    init {
        // The sheep-flock controller schedules its tasks through this ticker and fails in
        // checkNotNull without it.
        soundContext.ticker = Ticker()
        windController.enabled = false
        clockController.volumeFactor = 0.1f
        sheepFlockController.pan = 0.5f
    }

    /**
     * Updates the shared context before the controllers that read from it.
     */
    private fun reflectModel() {
        soundContext.update()
        windController.update()
        birdMultiController.update()
        cricketController.update()
        sheepFlockController.update()
    }

    fun dispose() {
        landscapeContext.onChange.remove(onLandscapeContextChange)
        clockController.dispose()
        windController.dispose()
        soundContext.dispose()

    }

    fun setPlay(play: Boolean) {
        soundContext.setPlay(play)
        clockController.setPlay(play)
    }

    fun start() {
        landscapeContext.onChange.add(onLandscapeContextChange)

        reflectModel()
    }

    /**
     * A single stored listener instance lets dispose remove exactly the object that start added.
     */
    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.delta as LandscapeContextDelta
            // && binds tighter than ||, so the astro flag is read only when a moment-model delta
            // exists.
            if (delta.all || delta.reset || delta.momentModelDelta != null && delta.momentModelDelta!!.astro) {
                reflectModel()
            }
        }
    }

}
