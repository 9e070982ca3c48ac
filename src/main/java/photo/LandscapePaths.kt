package photo

import android.content.Context
import yo.lib.mp.model.Disk
import java.io.File

/**
 * Where landscapes are stored: a storage directory by its kind (see Disk), and the file name a
 * landscape name is stored under.
 */
class LandscapePaths(private val context: Context) {
    fun getDirectoryPath(directoryType: Int): String = Disk.getStorageDirPath(directoryType)

    fun getDir(directoryType: Int): File = Disk.getStorageDir(directoryType)

    /** The file [fileName] in the storage directory of [directoryType]. */
    fun getFile(fileName: String, directoryType: Int): File = File(getDir(directoryType), fileName)

    companion object {
        /** The file name a landscape named [landscapeName] is stored under. */
        fun resolve(landscapeName: String): String = toFileName(landscapeName)

        /** Characters a file name can't hold become "_". */
        fun toFileName(landscapeName: String): String = landscapeName.replace(Regex("[\\\\/:*?\"<>|]"), "_")
    }
}
