package yo.lib.mp.gl.sound

/**
 * The outdoors heard around a landscape: birds by day and crickets, both following [SoundContext.level].
 */
class AmbientSound(soundContext: SoundContext) : SoundController(soundContext) {
    private val birds = BirdMultiSoundController(soundContext)
    private val crickets = CricketSoundController(soundContext)

    fun update() {
        birds.update()
        crickets.update()
    }

    override fun dispose() {
        birds.dispose()
        crickets.dispose()
    }
}
