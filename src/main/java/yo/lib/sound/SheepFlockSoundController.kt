/*
 * Plays a short sheep-flock sound at random intervals while the sun is at or above the horizon.
 * update() compares the sun elevation with the running flag, and only on a change does it cancel
 * any pending delayed task and, if it is day, schedule a new one. Each task plays one sound and
 * then schedules the next, so the chain runs until update() cancels it.
 */
package yo.lib.sound

import app.sound.DelayedTask
import yo.lib.mp.gl.sound.SoundController
import yo.lib.mp.gl.sound.SoundContext

class SheepFlockSoundController(c: SoundContext) : SoundController(c) {
    private var pendingEvent: DelayedTask? = null

    var pan = 0f
    var volumeFactor = 1f

    private var isRunning = false

    private fun scheduleSound() {
        // The delay is uniform between 0 and 120 000 ms; for example, Math.random() of 0.25 gives
        // 30 000 ms.
        val ms = (120_000 * Math.random()).toLong()
        val event = object : DelayedTask(ms) {
            override fun run(isCancelled: Boolean) {
                pendingEvent = null
                if (isCancelled) return
                startSound("goat")
                scheduleSound()
            }
        }
        pendingEvent = event
        checkNotNull(soundContext.ticker).schedule(event)

    }

    private fun startSound(name: String) {
        val name = "yolib/" + name
        // The volume ranges from 0.05 to 0.1 before scaling; for example, a random value of 0.5
        // with factor 1 gives 0.075.
        val volume = ((0.05f + 0.05f * Math.random()) * volumeFactor).toFloat()
        pool.playSound(name, volume, pan, 0)
    }

    fun update() {
        val isRunning = soundContext.sunElevation >= 0
        if (this.isRunning == isRunning) return
        val event = this.pendingEvent
        if (event != null) checkNotNull(soundContext.ticker).cancel(event)
        this.isRunning = isRunning
        if (!isRunning) return
        scheduleSound()
    }

}
