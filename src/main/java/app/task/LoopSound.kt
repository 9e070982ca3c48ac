package app.task

/**
 * A looping sound (under the sound assets) whose [volume] and [isPaused] reach the playing sound at
 * [update] (the pitch is only kept: Sound has none); while its owner's context does not play it
 * stays paused as well.
 */
class LoopSound(manager: SoundManager, relativePath: String) : Sound(manager) {
    private val sound = create(manager, relativePath)
    private var pitch = 1f
    private var contextPaused = false

    var isPaused = false
        @JvmName("setLoopPaused") set(value) {
            field = value
            sound.setPaused(contextPaused || value)
        }

    init {
        sound.looping = true
        sound.muted = false
    }

    fun setPitch(value: Float) {
        pitch = value
    }

    fun getPitch(): Float = pitch

    fun update() {
        sound.volume = volume
        sound.setPaused(contextPaused || isPaused)
    }

    override fun setPaused(value: Boolean) {
        contextPaused = value
        update()
    }

    override fun stop() {
        sound.stop()
    }

    override fun getIsPlaying(): Boolean = sound.getIsPlaying()

    override fun getProgress(): Float = sound.getProgress()

    fun dispose() {
        sound.stop()
    }
}
