package scripts

import app.horse.HorseActor

/** Turns the horse round: the turn clip, then it faces the other way. */
class HorseTurnScript(horse: HorseActor) : HorseScript(horse) {
    /** The kind of turn the part asks for; the turn clip is the same for each. */
    var mode = 0

    override fun doStart() {
        playClip("turn") {
            horse.direction = if (horse.direction == 1) 2 else 1
            finish()
        }
    }
}
