package audio

import android.media.AudioAttributes
import app.common.AppContext
import app.common.Log2
import app.task.SoundClip
import app.task.SoundManager
import app.task.SoundPool
import rs.lib.mp.file.FileIo
import rs.lib.mp.file.PathUtils

/**
 * The pool of short sounds over Android's SoundPool: clips that loop or play a number of times, and
 * one-shot sounds played by name. Names are relative to the manager's sound assets; a name without
 * an extension is an .mp3.
 */
class PlatformSoundPool(manager: SoundManager) : SoundPool(manager) {
    private val soundPool: android.media.SoundPool = android.media.SoundPool.Builder()
        .setMaxStreams(MAX_STREAMS)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()

    /**
     * Sound ids of the loaded files by path, and the waiters of the ones still loading.
     */
    private val loadedIds = HashMap<String, Int>()
    private val loadingPaths = HashMap<Int, String>()
    private val loadWaiters = HashMap<String, MutableList<(Int) -> Unit>>()

    var muted = false
        private set

    init {
        // Android calls back on the main looper; the pool is used on the GL thread
        soundPool.setOnLoadCompleteListener { _, soundId, status ->
            dispatcher.post { onLoadComplete(soundId, status == 0) }
        }
    }

    fun resolvePath(name: String): String {
        var path = if (name.startsWith("assets://") || name.startsWith("/") || name.startsWith("file://")) name
        else "assets://" + manager.assetsPath + "/" + name
        if (PathUtils.getExtension(path) == null) {
            path += ".mp3"
        }
        return path
    }

    override fun createSoundClip(path: String): SoundClip {
        return PlatformSoundClip(this, resolvePath(path))
    }

    override fun onMuteChanged(value: Boolean) {
        muted = value
        // Clips pause and resume their own streams; autoPause and autoResume take the one-shot sounds
        for (clip in sounds.values) (clip as PlatformSoundClip).onMuteChanged(value)
        if (value) soundPool.autoPause() else soundPool.autoResume()
    }

    override fun playSound(name: String, volume: Float, pan: Float, priority: Int) {
        if (isDisposed || muted || !getIsActive()) {
            return
        }
        load(resolvePath(name)) { soundId ->
            if (soundId != 0 && !muted) {
                play(soundId, volume, pan, priority, 0)
            }
        }
    }

    /**
     * Loads the file once; [callback] gets its sound id, or 0 when it fails to load.
     */
    fun load(path: String, callback: (Int) -> Unit) {
        val loadedId = loadedIds[path]
        if (loadedId != null) {
            callback(loadedId)
            return
        }
        val waiters = loadWaiters[path]
        if (waiters != null) {
            waiters.add(callback)
            return
        }
        val soundId = try {
            if (path.startsWith("assets://")) {
                AppContext.context.assets.openFd(path.substring("assets://".length)).use { soundPool.load(it, 1) }
            } else {
                soundPool.load(FileIo.stripFileScheme(path), 1)
            }
        } catch (e: Exception) {
            Log2.w(LOG_TAG, "load failed, path=$path, error=$e")
            0
        }
        if (soundId == 0) {
            callback(0)
            return
        }
        loadWaiters[path] = mutableListOf(callback)
        loadingPaths[soundId] = path
    }

    private fun onLoadComplete(soundId: Int, success: Boolean) {
        val path = loadingPaths.remove(soundId) ?: return
        if (success) {
            loadedIds[path] = soundId
        } else {
            Log2.w(LOG_TAG, "load failed, path=$path")
        }
        val waiters = loadWaiters.remove(path) ?: return
        for (waiter in waiters) {
            waiter(if (success) soundId else 0)
        }
    }

    fun unload(path: String) {
        // A file that another clip of the pool still plays stays loaded
        if (sounds.values.any { it.path == path && (it as PlatformSoundClip).soundId != 0 }) return
        val soundId = loadedIds.remove(path) ?: return
        soundPool.unload(soundId)
    }

    /**
     * Starts a stream; [pan] goes from -1 (left) to 1 (right). Returns the stream id, 0 on failure.
     */
    fun play(soundId: Int, volume: Float, pan: Float, priority: Int, loop: Int): Int {
        return soundPool.play(soundId, leftVolume(volume, pan), rightVolume(volume, pan), priority, loop, 1f)
    }

    fun setStreamVolume(streamId: Int, volume: Float, pan: Float) {
        soundPool.setVolume(streamId, leftVolume(volume, pan), rightVolume(volume, pan))
    }

    fun pauseStream(streamId: Int) = soundPool.pause(streamId)

    fun resumeStream(streamId: Int) = soundPool.resume(streamId)

    fun stopStream(streamId: Int) = soundPool.stop(streamId)

    override fun onDispose() {
        soundPool.release()
        loadedIds.clear()
        loadingPaths.clear()
        loadWaiters.clear()
    }

    private fun leftVolume(volume: Float, pan: Float) = volume * minOf(1f, 1f - pan)

    private fun rightVolume(volume: Float, pan: Float) = volume * minOf(1f, 1f + pan)

    companion object {
        private const val LOG_TAG = "PlatformSoundPool"
        private const val MAX_STREAMS = 8
    }
}
