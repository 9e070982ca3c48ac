package scripts

import app.horse.HorseActor
import rs.lib.mp.gl.display.TrackScript
import rs.lib.mp.script.Script

/**
 * What the horse scripts share: the horse and its clips, played by name on its track stack as the
 * script's sub-script. Clips with a side take "left" when the horse faces left (direction 1) and
 * "right" otherwise.
 */
abstract class HorseScript(@JvmField protected val horse: HorseActor) : Script() {
    protected val side: String
        get() = if (horse.direction == 1) "left" else "right"

    /** Plays the clip [name] [repeat] times (-1: until replaced); [then] runs when it has played. */
    protected fun playClip(name: String, repeat: Int = 1, then: (() -> Unit)? = null) {
        val track = TrackScript(horse.trackStack.selectTrackByName(name))
        track.setRepeatCount(repeat)
        runSubScript(track) { then?.invoke() }
    }

    /** Runs [track] as the sub-script; [then] runs when it has played. */
    protected fun playTrack(track: TrackScript, then: () -> Unit) {
        runSubScript(track) { then() }
    }

    /** Lowers the head first when it is up, then runs [then]. */
    protected fun headDown(then: () -> Unit) {
        if (horse.headDown) {
            then()
            return
        }
        playClip("head_down") {
            horse.headDown = true
            then()
        }
    }
}
