/*
 * Shares one set of movie-clip frames among users. The first acquirer receives the original frames
 * and every further concurrent acquirer receives fresh copies. acquire and release keep a count of
 * outstanding users, and dispose disposes the originals.
 */
package rs.lib.mp.gl.display

import app.common.Log2
import rs.lib.mp.pixi.MovieClip

class MovieClipVectorSource(original: Array<MovieClip>) {
    private val frames: Array<MovieClip>
    private var disposed = false
    private var counter = 0
    fun dispose() {
        counter = 0
        for (f in frames) {
            if (!f.isDisposed) {
                f.dispose()
            }
        }
        disposed = true
    }

    fun release() {
        if (counter == 0) {
            Log2.logSevere("MovieClipVectorSource.release(), myCounter = 0")
            return
        }
        counter--
    }

    fun acquire(): Array<MovieClip> {
        // The count rises before the disposed check, so a call on a disposed source still
        // increments it before throwing.
        counter++
        if (disposed) {
            throw RuntimeException("disposed")
        }
        // With two acquisitions and no release, the second gets copies; after both release, the
        // next acquire gets the originals again.
        return if (counter == 1) {
            frames
        } else MovieClipCopier.copyToMovieClips(frames)
    }

    init {
        frames = original
    }

    interface Listener {
        fun onDispose(source: MovieClipVectorSource?)
    }
}
