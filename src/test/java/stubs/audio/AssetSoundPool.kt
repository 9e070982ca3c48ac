package stubs.audio

import android.content.res.AssetFileDescriptor
import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSoundPool
import java.io.IOException

/**
 * Stands for SoundPool's decoder of an asset handed over as a descriptor (how the app loads its sounds), which
 * Robolectric's ShadowSoundPool lacks (it knows loads by path only). The asset whose descriptor starts where the given
 * one does is loaded by its asset path (`sound/yolib/goat.mp3`), so ShadowSoundPool's records name what was played;
 * the load completes on the main looper, as the platform's does.
 */
@Implements(SoundPool::class)
class AssetSoundPool : ShadowSoundPool() {
    @Implementation
    protected fun load(afd: AssetFileDescriptor, priority: Int): Int {
        val path = checkNotNull(findAsset("", afd.startOffset)) { "no asset at ${afd.startOffset}" }
        val soundId = load(path, priority)
        Handler(Looper.getMainLooper()).post { notifyPathLoaded(path, true) }
        return soundId
    }

    private fun findAsset(dir: String, offset: Long): String? {
        val assets = RuntimeEnvironment.getApplication().assets
        for (name in assets.list(dir).orEmpty()) {
            val path = if (dir.isEmpty()) name else "$dir/$name"
            // A folder (or a compressed file) has no descriptor: look inside it
            val start = try { assets.openFd(path).use { it.startOffset } } catch (e: IOException) { null }
            if (start == offset) return path
            if (start == null) findAsset(path, offset)?.let { return it }
        }
        return null
    }
}
