/*
 * Keeps one looping clip per controller, taken from the pool on the first positive volume and
 * afterwards only re-volumed, paused or resumed by update(). A zero or NaN volume, or enabled set
 * to false, pauses the clip without releasing it. Subclasses call update() when their inputs
 * change.
 */
package yo.lib.mp.gl.sound

import app.task.SoundClip

/**
 * A sound loop ([name], under the sound assets) whose volume follows [computeVolume]; it plays
 * while the context plays and the volume is above 0.
 */
abstract class LoopSoundController(soundContext: SoundContext, private val name: String) : SoundController(soundContext) {
    private var clip: SoundClip? = null

    var enabled = true
        set(value) {
            if (field == value) return
            field = value
            update()
        }

    var isEnabled: Boolean
        @JvmName("isEnabledValue") get() = enabled
        @JvmName("setEnabledValue") set(value) {
            enabled = value
        }

    protected abstract fun computeVolume(): Float

    open fun update() {
        val volume = if (enabled) computeVolume() else 0f
        val clip = clip
        if (volume <= 0f || volume.isNaN()) {
            clip?.setPaused(true)
            return
        }
        if (clip == null) {
            val newClip = pool.getSound("yolib/$name")
            // A repeat count of -1 keeps the clip looping until it is paused.
            newClip.setRepeatCount(-1)
            newClip.setVolume(volume)
            newClip.start()
            this.clip = newClip
            return
        }
        clip.setVolume(volume)
        clip.setPaused(false)
    }

    override fun dispose() {
        clip?.setPaused(true)
        // With the clip dropped, a later update() fetches a new one from the pool.
        clip = null
    }
}
