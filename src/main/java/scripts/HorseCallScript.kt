package scripts

import app.horse.HorseActor

/**
 * The horse answers a call: it nods (the head-down clip) [repeat] times and stays at least
 * [duration] ms before it finishes.
 */
class HorseCallScript(horse: HorseActor) : HorseScript(horse) {
    var repeat = 1
    var duration = 0L
    private var elapsed = 0L
    private var nodsDone = false

    override fun doStart() {
        elapsed = 0L
        nodsDone = false
        playClip("head_down", repeat) {
            horse.headDown = true
            nodsDone = true
        }
    }

    override fun doTick(t: Long) {
        elapsed += t
        if (nodsDone && elapsed >= duration) finish()
    }
}
