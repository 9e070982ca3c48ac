package yo.lib.mp.model

import app.common.AppContext
import java.io.File

/**
 * The app's folders for landscapes made or brought in by the user, by kind: 1 the older shared
 * folder, 3 the landscape folder, 4 imported landscapes, 5 files being written (a save's temp
 * copy), 6 the user's own landscapes.
 */
object Disk {
    private fun relativePath(kind: Int): String = when (kind) {
        1 -> "landscape/authored"
        3 -> "landscape"
        4 -> "landscape/imported"
        5 -> "landscape/temp"
        6 -> "landscape/my"
        else -> throw IllegalArgumentException("storage dir kind $kind")
    }

    @JvmStatic
    fun getStorageDir(kind: Int): File = File(AppContext.instance.getContext().filesDir, relativePath(kind))

    @JvmStatic
    fun getStorageDirPath(kind: Int): String = getStorageDir(kind).absolutePath
}
