/*
 * Drives the Americana sound through a shared SoundContext with its own ticker and a wind
 * controller that starts disabled. The ambient controller is only disposed, never updated. start()
 * subscribes to landscape changes and refreshes once. Full or reset deltas record the sun
 * elevation and refresh, while astronomy deltas refresh only when the elevation differs from the
 * recorded one.
 */
package yo.lib.sound.americana

import app.sound.Ticker
import observable.LandscapeContext
import observable.LandscapeContextDelta
import wind.WindModel
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSoundController

class AmericanaSoundController(private val landscapeContext: LandscapeContext, windModel: WindModel) {
    private val soundContext = SoundContext(landscapeContext.soundManager, landscapeContext)
    private val ambientController = AmericanaAmbientSoundController(soundContext)
    private val windController = WindSoundController(soundContext, windModel)
    /**
     * NaN is unequal to every value, so the first astro delta refreshes even without an earlier
     * full or reset delta.
     */
    private var currentSunElevation = Double.NaN

    init {
        soundContext.ticker = Ticker()
        windController.enabled = false
    }

    private fun reflectModel() {
        soundContext.update()
        windController.update()
    }

    fun dispose() {
        // The listener is removed first, so no refresh can reach controllers that are being
        // disposed.
        landscapeContext.onChange.remove(onLandscapeContextChange)
        ambientController.dispose()
        windController.dispose()
        soundContext.dispose()

    }

    fun setPlay(play: Boolean) {
        soundContext.setPlay(play)
    }

    fun start() {
        landscapeContext.onChange.add(onLandscapeContextChange)

        reflectModel()
    }

    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.delta as LandscapeContextDelta
            if (delta.all || delta.reset) {
                currentSunElevation = landscapeContext.momentModel.astro.sunMoonState.sunPosition.elevation
                reflectModel()
            } else if (delta.momentModelDelta != null && delta.momentModelDelta!!.astro) {
                val sunElevation = landscapeContext.momentModel.astro.sunMoonState.sunPosition.elevation
                if (currentSunElevation != sunElevation) {
                    currentSunElevation = sunElevation
                    reflectModel()
                }
            }
        }
    }

}
