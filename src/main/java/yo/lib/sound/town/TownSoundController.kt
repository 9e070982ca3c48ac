/*
 * Sets up town sound around one SoundContext with its own ticker, an ambient controller and a wind
 * controller that starts disabled. After start subscribes to landscape changes, a full delta or an
 * astro change that moves the sun elevation triggers reflectModel, which updates the context and
 * then the wind controller. dispose unsubscribes and disposes the controllers before the context
 * they share.
 */
package yo.lib.sound.town

import app.sound.Ticker
import observable.LandscapeContext
import wind.WindModel
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import observable.LandscapeContextDelta
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSoundController

class TownSoundController(private val landscapeContext: LandscapeContext, windModel: WindModel) {

    private val soundContext = SoundContext(landscapeContext.soundManager, landscapeContext)
    private val ambientController = TownAmbientSoundController(soundContext)
    private val windController = WindSoundController(soundContext, windModel)
    /**
     * NaN until the first refresh, so it never equals any elevation that is read.
     */
    private var currentSunElevation: Double = Double.NaN

    private val onLandscapeContextChange: EventListener<DeltaEvent> = EventListener {
        val delta = it.delta as LandscapeContextDelta
        if (delta.all) {
            currentSunElevation = landscapeContext.momentModel.astro.sunMoonState.sunPosition.elevation
            reflectModel()
        } else {
            val momentDelta = delta.momentDelta
            if (momentDelta != null && momentDelta.astro) {
                // The elevation is rounded to Float before comparing, so changes below float
                // precision cause no refresh.
                var elevation = landscapeContext.momentModel.astro.sunMoonState.sunPosition.elevation.toFloat()
                if (currentSunElevation != elevation.toDouble()) {
                    currentSunElevation = elevation.toDouble()
                    reflectModel()
                }
            }
        }
    }
    init {
        soundContext.ticker = Ticker()
        windController.isEnabled = false
    }

    private fun reflectModel() {
        soundContext.update()
        windController.update()
    }

    fun dispose() {
        landscapeContext.onChange.removeListener(onLandscapeContextChange)
        ambientController.dispose()
        windController.dispose()
        soundContext.dispose()
    }

    fun start() {
        // The listener is added here rather than in init, so nothing reacts to changes before
        // start; reflectModel then applies the current state.
        landscapeContext.onChange.addListener(onLandscapeContextChange)
        reflectModel()
    }

    /**
     * Turns sound playback of the sound context on or off.
     */
    fun setPlay(value: Boolean) {
        soundContext.setPlay(value)
    }

}
