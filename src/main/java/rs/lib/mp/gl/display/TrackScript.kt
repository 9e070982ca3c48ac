package rs.lib.mp.gl.display

import app.common.Log2
import rs.lib.mp.pixi.MovieClipPlayer
import rs.lib.mp.script.Script

/**
 * Runs a MovieClipPlayer as a Script for a set number of passes. doStart rewinds the track
 * according to its direction and installs a completion callback. Each completion either rewinds
 * and replays the track or finishes the script. Finishing or cancelling stops the track and
 * detaches the callback. A repeatCount of -1 loops the track.
 */
class TrackScript(private val track: MovieClipPlayer): Script() {

	private var repeatCount = 1

	@JvmField
	var trackListener: MovieClipPlayer.FrameListener? = null
	private val trackCallback = object : MovieClipPlayer.FrameListener {

		override fun onComplete(player: MovieClipPlayer) {
			// The external listener is called before the running check, so it also hears
			// completions after the script has stopped running.
			trackListener?.onComplete(player)
			if (!isRunning) return
			if (repeatCount == -1) {
				player.setPlaying(isPlay)
				return
			}
			// With repeatCount 2, the first completion leaves 1 and replays; the second reaches 0
			// and finishes.
			repeatCount--
			if (repeatCount == 0) {
				finish()
				return
			}
			if (player.isForward()) player.seekToStart() else player.seekToEnd()
			player.setPlaying(isPlay)
		}
	}

	fun setRepeatCount(n: Int) {
		if (n == 0) {
			Log2.warn("TrackScript.repeatCount(), unexpected repeatCount, n=$n")
			return
		}
		repeatCount = n
	}

	override fun doCancel() {
		track.setPlaying(false)
		track.listener = null
	}

	override fun doFinish() {
		track.setPlaying(false)
		track.listener = null
	}

	override fun doPlay(value: Boolean) {
		if (!isRunning) return
		track.setPlaying(value)
	}

	override fun doStart() {
		if (track.isForward()) {
			track.seekToStart()
		} else {
			track.seekToEnd()
		}
		track.listener = trackCallback
		if (repeatCount == -1) {
			track.setLoop(true)
		}
		track.setPlaying(isPlay)
	}

}
