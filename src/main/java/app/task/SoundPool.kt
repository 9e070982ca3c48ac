/*
 * Caches sound clips by path and owns their release. getSound creates at most one clip per path
 * and must run on the GL thread. dispose calls each cached clip's onRelease, empties the cache,
 * then calls onDispose. Mute changes reach the subclass through onMuteChanged only when the value
 * changes.
 */
package app.task

import app.common.App

abstract class SoundPool(
    val manager: SoundManager
) {

    abstract fun createSoundClip(path: String): SoundClip

    abstract fun onMuteChanged(value: Boolean)

    abstract fun playSound(name: String, volume: Float, pan: Float, priority: Int = 0)

    abstract fun onDispose()

    private var disposed = false

    val isDisposed: Boolean
    get() {
        return disposed
    }

    private var active = true

    fun getIsActive(): Boolean {
        return this.active
    }

    private var muted = false

    protected val sounds: MutableMap<String, SoundClip> = HashMap()

    /**
     * App.glThreadController must exist when the pool is built; getSound asserts it is called on
     * that thread.
     */
    protected val dispatcher = checkNotNull(App.glThreadController)

    fun dispose() {
        this.disposed = true
        for (sound in this.sounds.values) {
            sound.onRelease()
        }
        this.sounds.clear()
        this.onDispose()
    }

    /**
     * Marks this pool inactive and returns the cached clip for path with repeat count -1.
     */
    fun obtainOneShot(path: String): SoundClip {
        this.active = false
        val result = this.getSound(path)
        result.setRepeatCount(-1)
        return result
    }

    /**
     * A second call with the same path returns the same clip, so its settings, such as repeat
     * count, are shared by every caller of that path.
     */
    fun getSound(path: String): SoundClip {
        this.dispatcher.assertThread()
        var sound: SoundClip? = this.sounds[path]
        if (sound == null) {
            sound = this.createSoundClip(path)
            this.sounds.set(path, sound)
        }
        return sound
    }

    /**
     * A looping sound of this pool, for a loop group.
     */
    fun createLoop(path: String): SoundLoop = SoundLoop(getSound(path))

    fun setMuted(value: Boolean) {
        if (this.muted == value) {
            return
        }

        this.muted = value
        this.onMuteChanged(value)
    }

    fun setActive(value: Boolean) {
        this.active = value
    }

    companion object {
        /**
         * Each call builds a new inactive pool, so two calls with the same path give two different
         * clips. The clip repeats forever and is flagged for auto-release.
         */
        fun createOneShot(manager: SoundManager, path: String): SoundClip {
            val pool = SoundFactory.createPool(manager)
            pool.setActive(false)
            val sound = pool.getSound(path)
            sound.setRepeatCount(-1)
            sound.setAutoRelease(true)
            return sound
        }

        /**
         * A clip of its own pool that repeats for ever; the caller starts, pauses and releases it.
         */
        fun createLoop(manager: SoundManager, path: String): SoundClip {
            val pool = SoundFactory.createPool(manager)
            val sound = pool.getSound(path)
            sound.setRepeatCount(-1)
            return sound
        }
    }

}
