package scripts

import app.horse.HorseActor

/** The horse stands and grazes, head down, until another script takes over. */
class HorseIdleScript(horse: HorseActor) : HorseScript(horse) {
    override fun doStart() {
        headDown { playClip("graze_$side", -1) }
    }
}
