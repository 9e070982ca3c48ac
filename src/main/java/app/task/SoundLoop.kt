package app.task

/**
 * One looping sound of a loop group: its [clip] repeats without end, heard at [volume] unless
 * [muted]. [play] starts it (or lets it go on), [stop] holds it paused.
 */
class SoundLoop(val clip: SoundClip) {
    var volume = 1f
        set(value) {
            field = value
            applyVolume()
        }

    var muted = false
        set(value) {
            field = value
            applyVolume()
        }

    init {
        clip.setRepeatCount(-1)
        applyVolume()
    }

    fun play() {
        clip.setPaused(false)
        clip.start()
    }

    fun stop() {
        clip.setPaused(true)
    }

    fun dispose() {
        clip.onRelease()
    }

    private fun applyVolume() {
        clip.setVolume(if (muted) 0f else volume)
    }
}
