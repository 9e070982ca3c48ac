package yo.lib.mp.gl.sound

import app.sound.DelayedTask

/**
 * One-shot sounds of a landscape ([names], under yolib/), one at a time at random gaps of up to
 * [maxGapMs] while the sun is up and it does not rain or snow.
 */
class SoundBank(soundContext: SoundContext) : SoundController(soundContext) {
    var names = arrayOf("duck-08")
    var maxGapMs = 90_000L
    var volume = 0.1f

    private var pendingEvent: DelayedTask? = null
    private var isRunning = false

    private fun scheduleSound() {
        val event = object : DelayedTask((maxGapMs * Math.random()).toLong()) {
            override fun run(isCancelled: Boolean) {
                pendingEvent = null
                if (isCancelled) return
                val name = names[(names.size * Math.random()).toInt().coerceAtMost(names.size - 1)]
                pool.playSound("yolib/$name", volume, 0.5f, 0)
                scheduleSound()
            }
        }
        pendingEvent = event
        checkNotNull(soundContext.ticker).schedule(event)
    }

    fun update() {
        val isRunning = names.isNotEmpty() && soundContext.sunElevation >= 0 && !soundContext.isPrecipitation
        if (this.isRunning == isRunning) return
        pendingEvent?.let { checkNotNull(soundContext.ticker).cancel(it) }
        pendingEvent = null
        this.isRunning = isRunning
        if (isRunning) scheduleSound()
    }

    override fun dispose() {
        pendingEvent?.let { soundContext.ticker?.cancel(it) }
        pendingEvent = null
        isRunning = false
    }
}
