package photo

import android.content.Context
import yo.lib.mp.model.Disk

/**
 * Where landscapes are stored: a storage directory by its kind (see Disk), and the file name a
 * landscape name is stored under.
 */
class LandscapePaths(private val context: Context) {
    fun getDirectoryPath(directoryType: Int): String = Disk.getStorageDirPath(directoryType)

    companion object {
        /** Characters a file name can't hold become "_". */
        fun toFileName(landscapeName: String): String = landscapeName.replace(Regex("[\\\\/:*?\"<>|]"), "_")
    }
}
