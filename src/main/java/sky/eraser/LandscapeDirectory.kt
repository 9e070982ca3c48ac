/*
 * Checks whether a landscape's file exists in one directory picked by type through LandscapePaths.
 * The directory is created on construction, which throws if it can neither be found nor made.
 */
package sky.eraser

import common.ContextHolder
import photo.LandscapePaths
import java.io.File

internal class LandscapeDirectory(directoryType: Int) : LandscapeCheck {
    private val dir: File

    init {
        val dirs = LandscapePaths(ContextHolder.context)
        dir = File(dirs.getDirectoryPath(directoryType))
        if (!dir.exists() && !dir.mkdirs()) {
            throw Exception("Problem accessing my dir")
        }
    }

    override fun hasLandscape(landscapeName: String): Boolean {
        val t = LandscapePaths.toFileName(landscapeName)
        return File(dir, t).exists()
    }
}
