/*
 * Base for a platform sound, built from an asset path through SoundFactory. Subclasses supply
 * stop, pause, playing state and progress, while looping, muted, pan and volume are overridable
 * properties with defaults.
 */
package app.task

import app.common.App
import rs.lib.mp.file.PathUtils

abstract class Sound(
    val manager: SoundManager
) {

    companion object {
        fun create(manager: SoundManager, relativePath: String): Sound {
            var fullPath = "assets://" + manager.assetsPath + "/" + relativePath
            // Paths without an extension default to .mp3
            if (PathUtils.getExtension(fullPath) == null) {
                fullPath += ".mp3"
            }
            return SoundFactory.createSound(manager, fullPath)
        }
    }

    /**
     * App.glThreadController must be set before any Sound is built; checkNotNull throws otherwise.
     */
    protected val timer = checkNotNull(App.glThreadController)
    private var ready: Boolean = false

    open fun markReady() {
        ready = true
    }

    abstract fun stop()
    abstract fun setPaused(value: Boolean)
    abstract fun getIsPlaying(): Boolean
    abstract fun getProgress(): Float

    /**
     * How far the sound has played, in seconds.
     */
    open val position: Float
        get() = 0f

    open var looping: Boolean = true
        set(value: Boolean) {
            field = value
        }

    open var muted: Boolean = true
        set(value: Boolean) {
            field = value
        }

    /**
     * Defaults to 0.5; the setter stores any value without clamping.
     */
    open var pan: Float = 0.5f
        set(value: Float) {
            field = value
        }

    open var volume: Float = 1f
        set(value: Float) {
            field = value
        }

}
