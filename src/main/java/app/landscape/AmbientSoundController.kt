/*
 * Plays one looping airport ambient sound for a landscape and keeps its volume in step with the
 * landscape context. The constructor builds the sound context and the loop but subscribes to
 * nothing. start adds the change listener and applies the volume once, dispose removes it again,
 * and setPlaying toggles playback in between.
 */
package app.landscape

import app.sound.Ticker
import app.task.Sound
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import observable.LandscapeContext
import observable.LandscapeContextDelta
import yo.lib.mp.gl.sound.SoundContext

class AmbientSoundController(private val context: LandscapeContext) {
    private val sound: SoundContext
    private val ambientSound: Sound
    private val listener: EventListener<DeltaEvent>

    init {
        val soundEngine = context.soundManager
        val manager = SoundContext(soundEngine, context)
        manager.ticker = Ticker()
        sound = manager

        var ambientSound2 = Sound.create(soundEngine, "yolib/airport_ambient_loop_1")
        ambientSound2.looping = true
        ambientSound = ambientSound2

        sound.add(ambientSound)
        // Reapplies the volume on full or reset deltas and on moment-model changes; all other
        // deltas are ignored.
        listener = EventListener { event ->
            val delta = (event as DeltaEvent).delta as LandscapeContextDelta
            if (delta.all || delta.reset) {
                applyAmbientVolume()
            } else if (delta.momentModelDelta != null) {
                applyAmbientVolume()
            }
        }
    }

    private fun applyAmbientVolume() {
        val volume = 1f
        val enabled = volume.isNaN().not()
        ambientSound.muted = !enabled
        if (enabled) {
            // The loop plays at 40% of the sound manager's volume, so a manager volume of 0.5
            // gives 0.2.
            ambientSound.volume = context.soundManager.getVolume() * 0.4f
        }

        // Ticks the sound context after each volume change; checkNotNull relies on the ticker
        // assigned in the constructor.
        checkNotNull(sound.ticker).tick()
    }

    fun dispose() {
        sound.dispose()
        context.onChange.remove(listener)
    }

    fun setPlaying(value: Boolean) {
        sound.setPlay(value)
    }

    fun start() {
        context.onChange.add(listener)
        applyAmbientVolume()
    }
}
