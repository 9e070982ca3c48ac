package scripts

import app.horse.HorseActor

/**
 * The horse has come to an edge of its area that it may not leave: it stops and grazes there for a
 * while ([duration] ms), then finishes so the part can send it on.
 */
class PendingHorseScript(horse: HorseActor) : HorseScript(horse) {
    var duration = 5000L
    private var timeLeft = 0L

    override fun doStart() {
        timeLeft = duration
        headDown { playClip("graze_$side", -1) }
    }

    override fun doTick(t: Long) {
        timeLeft -= t
        if (timeLeft <= 0) finish()
    }
}
