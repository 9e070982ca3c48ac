package sound

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.SoundOptions

/**
 * The app-wide sound state: whether sound is on, and a signal that fires when the options (the
 * sound volume among them) change.
 */
object SoundManager {
    @JvmStatic
    fun getSignal(): Signal<Event> = YoModel.options.onChange

    @JvmStatic
    fun getSettings(): SoundSettings = SoundSettings
}

object SoundSettings {
    /** Sound is on while the volume is above zero. */
    fun isSoundEnabled(): Boolean = SoundOptions.volume > 0f
}
