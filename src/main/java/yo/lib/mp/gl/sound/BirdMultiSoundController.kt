package yo.lib.mp.gl.sound

/**
 * Birds singing by day, louder the livelier the outdoors ([SoundContext.level]).
 */
class BirdMultiSoundController(soundContext: SoundContext) : LoopSoundController(soundContext, "birds_loop_1") {
    override fun computeVolume(): Float {
        val level = soundContext.level
        if (level.isNaN() || level <= 0f) return 0f
        return level / 8f * 0.15f
    }
}
