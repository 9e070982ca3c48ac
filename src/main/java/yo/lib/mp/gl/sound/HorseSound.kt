package yo.lib.mp.gl.sound

import app.task.FloatProvider
import app.task.SoundFactory
import app.task.SoundManager
import app.task.SoundPool

/**
 * A horse's voice: [playSound] plays one of its sounds, panned where the horse stands on screen
 * (the [setPan] provider gives -1 at the left edge to 1 at the right), and only while [isPlay].
 * The sounds are under the shared "yolib" folder; [sounds] lists them by the side of the call.
 */
class HorseSound(private val soundManager: SoundManager, val role: Int) {
    class Sounds(val leftSounds: Array<String>, val centerSounds: Array<String>, val rightSounds: Array<String>)

    companion object {
        val sounds = Sounds(
            arrayOf("horse_snort_1"),
            arrayOf("horse_neigh_1", "horse_neigh_2"),
            arrayOf("pony_neigh_1")
        )
    }

    private var pool: SoundPool? = null
    private var pan: FloatProvider? = null

    var isPlay = false
        set(value) {
            field = value
            pool?.setActive(value)
        }

    fun setPan(value: FloatProvider) {
        pan = value
    }

    fun start() {
        if (pool != null) return
        val pool = SoundFactory.createPool(soundManager)
        pool.setActive(isPlay)
        this.pool = pool
    }

    /** Plays "yolib/<name>"; nothing for a null name, before [start] or while paused. */
    fun playSound(name: String?) {
        if (name == null || !isPlay) return
        val pool = pool ?: return
        pool.playSound("yolib/$name", SoundManager.scaleLazy * 0.5f, pan?.run() ?: 0f, 0)
    }

    fun dispose() {
        pool?.dispose()
        pool = null
    }
}
