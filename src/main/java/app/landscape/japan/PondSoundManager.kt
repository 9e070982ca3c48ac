/*
 * Drives the landscape's sound. A SoundContext built on the context's sound manager carries wind,
 * ambient, pond and sound-bank controllers plus a brook loop, and updateSound refreshes all of
 * them. Construct it, then call start to subscribe to context changes. Each full, location or
 * weather change re-runs updateSound, and release unsubscribes and disposes.
 */
package app.landscape.japan

import app.sound.Ticker
import app.task.SoundManager
import app.task.LoopSound
import app.task.SoundLoops
import wind.WindModel
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSoundController as WindSound
import yo.lib.mp.gl.sound.AmbientSound
import yo.lib.mp.gl.sound.SoundBank
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import yo.lib.sound.PondSoundController
import observable.LandscapeContextDelta
import observable.LandscapeContext
import kotlin.math.max
import kotlin.math.min

class PondSoundManager(
    landscapeContext: LandscapeContext,
    windModel: WindModel
) {
    private val landscapeContext: LandscapeContext

    private var sound: SoundContext

    private var windSound: WindSound

    private val ambientSound: AmbientSound

    private val pondSound: PondSoundController

    private val soundBank: SoundBank

    private val brookLoop: LoopSound

    private val contextListener: EventListener<DeltaEvent>

    private fun updateSound() {
        sound.update()
        windSound.update()
        // the brook loop stays silent at a temperature of -2 or lower
        val brookFactor = if (!java.lang.Float.isNaN(sound.temperature) && sound.temperature <= -2.0f) Float.NaN else 1.0f
        // A NaN temperature counts as flowing. At -5 the factor becomes NaN, so the loop is paused
        // and its volume is left unchanged.
        val isFlowing = !java.lang.Float.isNaN(brookFactor)
        if (isFlowing) {
            // With a manager volume of 0.5 this gives 1 × 0.2 × 0.5 = 0.1, then clamped to 0..1.
            val volume = min(1.0f, max(0.0f, brookFactor * 0.2f * sound.soundManager.getVolume()))
            brookLoop.setPitch(1.0f)
            brookLoop.volume = volume
        }
        brookLoop.update()
        brookLoop.isPaused = !isFlowing
        ambientSound.update()
        pondSound.update()
        soundBank.update()
    }

    /**
     * The listener is removed first so no later context change calls updateSound on disposed
     * sounds.
     */
    fun release() {
        landscapeContext.onChange.remove(contextListener)
        brookLoop.dispose()
        windSound.dispose()
        sound.dispose()
    }

    fun start() {
        landscapeContext.onChange.add(contextListener)
        // An immediate update sets the sounds from the current context without waiting for a
        // change.
        updateSound()
    }

    fun setPlaying(playing: Boolean) {
        sound.setPlay(playing)
    }

    init {
        this.landscapeContext = landscapeContext
        val audioContext: SoundManager = landscapeContext.soundManager
        sound = SoundContext(audioContext, landscapeContext)
        sound.ticker = Ticker()
        windSound = WindSound(sound, windModel)
        ambientSound = AmbientSound(sound)
        pondSound = PondSoundController(sound)
        soundBank = SoundBank(sound)
        brookLoop = SoundLoops.create(audioContext, "yolib/brook_loop_1.ogg")
        sound.add(brookLoop)
        contextListener = object : EventListener<DeltaEvent> {
            override fun onEvent(deltaEvent: DeltaEvent?) {
                val delta = (deltaEvent as DeltaEvent).delta as LandscapeContextDelta
                // Other delta kinds are ignored, and a null event would fail the cast above.
                if (delta.all || delta.locationChanged) {
                    updateSound()
                } else {
                    if (delta.weather) {
                        updateSound()
                    }
                }
            }
        }
    }
}
