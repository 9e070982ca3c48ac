/*
 * Builds an array of independent copies of the given movie clips, in the same order, using
 * DisplayUtils.copy.
 */
package rs.lib.mp.gl.display

import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.MovieClip

object MovieClipCopier {
    fun copyToMovieClips(s: Array<MovieClip>): Array<MovieClip> {
        val result: MutableList<MovieClip> = ArrayList()
        for (mc in s) {
            val copy = DisplayUtils.copy(mc) as MovieClip
            result.add(copy)
        }
        return result.toTypedArray<MovieClip>()
    }
}
