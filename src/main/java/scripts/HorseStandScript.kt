package scripts

import app.horse.HorseActor

/**
 * The horse stops where it is and stands, held at its ground line (target y), while it is tapped:
 * it finishes [duration] ms after the start or after the last [prolong].
 */
class HorseStandScript(horse: HorseActor) : HorseScript(horse) {
    private var mode = 0
    private var targetY = Float.NaN
    private var timeLeft = 0L

    var duration = 10000L

    fun setMode(value: Int) {
        mode = value
    }

    fun setTargetY(y: Float) {
        targetY = y
    }

    /** Starts the standing time over. */
    fun prolong() {
        timeLeft = duration
    }

    override fun doStart() {
        timeLeft = duration
        if (!targetY.isNaN()) horse.worldY = targetY
        horse.trackStack.selectedTrack?.setPlaying(false)
    }

    override fun doTick(t: Long) {
        if (!targetY.isNaN()) horse.worldY = targetY
        timeLeft -= t
        if (timeLeft <= 0) finish()
    }
}
