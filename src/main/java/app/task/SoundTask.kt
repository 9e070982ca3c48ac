package app.task

import yo.lib.mp.gl.sound.SoundContext

/**
 * A single sound from a file, heard through a landscape's sound context. [start] loads it, held
 * silent until [isPlay] is set; [dispose] stops it for good.
 */
class SoundTask(val context: SoundContext, val path: String) {
    private var sound: Sound? = null
    private var loop = true
    private var volume = 1f

    var isPlay = false
        set(value) {
            field = value
            sound?.setPaused(!value)
        }

    fun setLoop(value: Boolean) {
        loop = value
        sound?.looping = value
    }

    fun setVolume(value: Float) {
        volume = value
        sound?.volume = value
    }

    fun start() {
        if (sound != null) return
        val s = SoundFactory.createSound(context.soundManager, path)
        s.setPaused(!isPlay)
        s.looping = loop
        s.volume = volume
        s.muted = false
        sound = s
    }

    fun isPlaying(): Boolean = sound?.getIsPlaying() == true

    /**
     * How far the sound has played, in seconds.
     */
    val position: Float
        get() = sound?.position ?: 0f

    fun dispose() {
        sound?.stop()
        sound = null
    }
}
