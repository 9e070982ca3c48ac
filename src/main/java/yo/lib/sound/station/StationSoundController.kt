/*
 * Runs the station sound with wind, bird and cricket controllers that share one SoundContext,
 * whose ticker is created at construction. start() subscribes to landscape changes and refreshes
 * once. Full or reset deltas always refresh and record the sun elevation. Astronomy deltas refresh
 * only when the elevation differs from that record, which skips updates when the sun has not
 * moved.
 */
package yo.lib.sound.station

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

class StationSoundController(private val context: LandscapeContext, windModel: WindModel) {
    private var soundContext = SoundContext(context.soundManager, context)
    private var ambientController = StationAmbientSoundController(soundContext)
    private var windController = WindSoundController(soundContext, windModel)
    private val birdMultiController = BirdMultiSoundController(soundContext)
    private val cricketController = CricketSoundController(soundContext)
    /**
     * Starting at NaN means the first astro delta always passes the inequality check, because NaN
     * equals nothing.
     */
    private var currentSunElevation: Double = Double.NaN

    init {
        soundContext.ticker = Ticker()
        windController.enabled = false
    }

    private fun reflectModel() {
        soundContext.update()
        windController.update()
        birdMultiController.update()
        cricketController.update()
    }

    fun dispose() {
        context.onChange.remove(onLandscapeContextChange)
        ambientController.dispose()
        windController.dispose()
        soundContext.dispose()

    }

    fun start() {
        context.onChange.add(onLandscapeContextChange)

        reflectModel()
    }

    fun setPlay(b: Boolean) {
        soundContext.setPlay(b)
    }

    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.delta as LandscapeContextDelta
            if (delta.all || delta.reset) {
                // Recording the elevation here lets later astro deltas compare against the value
                // the last refresh used.
                currentSunElevation = context.momentModel.astro.sunMoonState.sunPosition.elevation
                reflectModel()
            } else if (delta.momentModelDelta != null && delta.momentModelDelta!!.astro) {
                val sunElevation = context.momentModel.astro.sunMoonState.sunPosition.elevation
                // For example, when the recorded value is 12.5 and the new value is 12.5, no
                // refresh runs, while 12.6 updates the record and refreshes.
                if (currentSunElevation != sunElevation) {
                    currentSunElevation = sunElevation
                    reflectModel()
                }
            }
        }
    }

}
