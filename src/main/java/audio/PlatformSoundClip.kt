package audio

import app.task.SoundClip
import rs.lib.mp.RsError
import rs.lib.mp.task.BaseTask

/**
 * A clip of [PlatformSoundPool]: its player is the task that loads the file into the pool; once
 * started, it plays (repeatCount more times, -1 for ever) whenever it is not paused and the pool
 * is not muted. Its speed is the stereo position, from -1 (left) to 1 (right).
 */
class PlatformSoundClip(private val pool: PlatformSoundPool, path: String) : SoundClip(path) {
    var soundId = 0
        private set
    private var streamId = 0
    private var paused = false

    override fun createPlayer(): BaseTask = object : BaseTask() {
        override fun doStart() {
            pool.load(path) { id ->
                if (id == 0) {
                    errorFinish(RsError("loadError", "Sound load error", "path=$path"))
                    return@load
                }
                soundId = id
                done()
            }
        }
    }

    override fun onStart() {
        val player = player
        if (player.isSuccess) {
            playIfDue()
            return
        }
        player.onFinishSignal.add { if (player.isSuccess) playIfDue() }
        if (!player.isRunning && !player.isFinished) {
            player.start()
        }
    }

    private fun playIfDue() {
        if (streamId != 0 || paused || !isStarted || soundId == 0 || pool.isDisposed || pool.muted) {
            return
        }
        streamId = pool.play(soundId, getVolume(), getSpeed(), 1, getRepeatCount())
    }

    override fun onStop() {
        if (streamId != 0) {
            pool.stopStream(streamId)
            streamId = 0
        }
    }

    override fun onRelease() {
        onStop()
        soundId = 0
        pool.unload(path)
    }

    override fun onApplySpeed(value: Float) {
        if (streamId != 0) pool.setStreamVolume(streamId, getVolume(), getSpeed())
    }

    override fun onApplyVolume(value: Float) {
        if (streamId != 0) pool.setStreamVolume(streamId, getVolume(), getSpeed())
    }

    override fun onApplyPause(value: Boolean) {
        paused = value
        if (streamId == 0) {
            playIfDue()
        } else if (value) {
            pool.pauseStream(streamId)
        } else if (!pool.muted) {
            pool.resumeStream(streamId)
        }
    }

    /** The pool is muted or unmuted: the stream is held paused while muted, then plays on if due. */
    fun onMuteChanged(muted: Boolean) {
        if (streamId == 0) {
            playIfDue()
        } else if (muted) {
            pool.pauseStream(streamId)
        } else if (!paused) {
            pool.resumeStream(streamId)
        }
    }
}
