package sound

/**
 * A sound's playing settings. DEFAULT plays at full volume; callers scale it for each sound.
 */
class SoundConfig(private val volume: Float) {
    fun getVolume(): Float = volume

    companion object {
        @JvmField
        val DEFAULT = SoundConfig(1f)
    }
}
