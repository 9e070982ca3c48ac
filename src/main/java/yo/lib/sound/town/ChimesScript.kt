/*
 * Sequences an hour chime on the host's ticker. doStart plays the melody or the first strike and
 * subscribes to ticks. Each tick counts down the melody timer and then the strike timer, and the
 * script finishes itself once strikeIndex passes strikeCount.
 */
package yo.lib.sound.town

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.script.Script

/**
 * Plays the optional melody first, then strikes the hour chime [strikeCount] times, [strikeDelay] ms apart.
 */
class ChimesScript(private val host: TownClockSoundController) : Script() {
    private var melodyTimer = 0f
    private var strikeTimer = 0f
    private var strikeIndex = 0
    var strikeCount = 1
    var strikeDelay = DEFAULT_STRIKE_DELAY
    var melodyName: String? = null
    var melodyMs = 0f

    override fun doStart() {
        val melodyName = melodyName
        if (melodyName != null) {
            melodyTimer = melodyMs
            host.startSound(melodyName)
        } else {
            // Without a melody the first strike sounds at once and counts as strike 1, so
            // strikeCount 3 gives strikes at 0, 3000 and 6000 ms and the finish at 9000.
            strikeTimer = strikeDelay
            strikeIndex++
            host.startSound(STRIKE_SOUND_NAME)
        }
        host.ticker.onTick.addListener(tickerTick)
    }

    override fun doFinish() {
        host.ticker.onTick.removeListener(tickerTick)
    }

    private val tickerTick: EventListener<Event> = EventListener {
        val dt = host.ticker.delayTime
        if (melodyTimer != 0f) {
            melodyTimer -= dt
            if (melodyTimer <= 0) {
                melodyTimer = 0f
                // Starts the gap before the first strike while strikeIndex is still 0, so with
                // melodyMs 2000 the strikes begin at 5000 ms.
                strikeTimer = strikeDelay
            }
            return@EventListener
        }
        if (strikeTimer != 0f) {
            strikeTimer -= dt
            if (strikeTimer <= 0) {
                strikeIndex++
                strikeTimer = strikeDelay
                // Checked after the increment, so the finish comes one strikeDelay after the last
                // strike.
                if (strikeIndex > strikeCount) {
                    strikeTimer = 0f
                    finish()
                    return@EventListener
                }
                host.startSound(STRIKE_SOUND_NAME)
            }
        }
    }

    companion object {
        private const val STRIKE_SOUND_NAME = "chimes_1_hour"
        private const val DEFAULT_STRIKE_DELAY = 3000f
    }
}
