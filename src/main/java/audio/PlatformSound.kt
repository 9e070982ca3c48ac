/*
 * Streams one sound file through a MediaPlayer that starts preparing asynchronously in the
 * constructor. When preparation completes, the listener posts to timer and calls markReady. Only
 * then do playback, looping and volume reach the player, so the setters and setPaused before that
 * just store values that markReady applies. stop releases the player once, and the released flag
 * keeps all later calls off it.
 */
package audio

import android.media.AudioAttributes
import android.media.MediaPlayer
import app.common.AppContext
import app.common.Log2
import app.task.Sound
import app.task.SoundManager
import rs.lib.mp.file.FileIo

/**
 * A long sound, such as an ambient loop, streamed by Android's MediaPlayer from the assets or a
 * file. It starts once prepared unless paused. Pan goes from 0 (left) to 1 (right); a muted sound
 * plays silent.
 */
class PlatformSound(manager: SoundManager, val path: String) : Sound(manager) {
    private val player = MediaPlayer()
    private var prepared = false
    private var paused = false
    private var released = false

    init {
        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        // The released check drops a preparation that completes after stop has already released
        // the player.
        player.setOnPreparedListener { timer.post { if (!released) markReady() } }
        player.setOnErrorListener { _, what, extra ->
            Log2.w(LOG_TAG, "error, what=$what, extra=$extra, path=$path")
            // Returning true marks the error as handled, so MediaPlayer does not go on to report
            // completion.
            true
        }
        try {
            if (path.startsWith("assets://")) {
                // The asset descriptor is closed by use once setDataSource returns.
                AppContext.context.assets.openFd(path.substring("assets://".length)).use { player.setDataSource(it) }
            } else {
                player.setDataSource(FileIo.stripFileScheme(path))
            }
            player.prepareAsync()
        } catch (e: Exception) {
            // A failed load only logs: prepared stays false, so the sound stays silent and its
            // progress and position read 0.
            Log2.w(LOG_TAG, "load failed, path=$path, error=$e")
        }
    }

    override fun markReady() {
        super.markReady()
        prepared = true
        player.isLooping = looping
        applyVolume()
        // paused may have been set before preparation, when setPaused stored it without touching
        // the player.
        if (!paused) player.start()
    }

    override fun stop() {
        if (released) return
        released = true
        // Only a prepared player is stopped; an unprepared one is released directly.
        if (prepared) player.stop()
        player.release()
    }

    override fun setPaused(value: Boolean) {
        paused = value
        if (!prepared || released) return
        if (value) {
            if (player.isPlaying) player.pause()
        } else {
            player.start()
        }
    }

    override fun getIsPlaying(): Boolean = prepared && !released && player.isPlaying

    override fun getProgress(): Float {
        if (!prepared || released) return 0f
        val duration = player.duration
        // A duration of 0 or less gives 0 instead of dividing by it.
        return if (duration > 0) player.currentPosition.toFloat() / duration else 0f
    }

    override val position: Float
        get() = if (!prepared || released) 0f else player.currentPosition / 1000f

    override var looping: Boolean = true
        set(value) {
            field = value
            if (prepared && !released) player.isLooping = value
        }

    override var muted: Boolean = true
        set(value) {
            field = value
            applyVolume()
        }

    override var pan: Float = 0.5f
        set(value) {
            field = value
            applyVolume()
        }

    override var volume: Float = 1f
        set(value) {
            field = value
            applyVolume()
        }

    private fun applyVolume() {
        if (!prepared || released) return
        val v = if (muted) 0f else volume
        // Each side is capped at full volume. For example, pan 0.5 gives v on both sides, pan 0.25
        // gives v left and v×0.5 right, and pan 0 silences the right.
        player.setVolume(v * minOf(1f, 2f * (1f - pan)), v * minOf(1f, 2f * pan))
    }

    companion object {
        private const val LOG_TAG = "PlatformSound"
    }
}
