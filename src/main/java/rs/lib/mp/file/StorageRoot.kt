package rs.lib.mp.file

import android.os.Environment
import app.common.AppContext

object StorageRoot {
    val cacheDirPath: String
        get() {
            val appContext = AppContext.instance.context
            return appContext.cacheDir.absolutePath
        }

    /**
     * Null when external storage is unavailable.
     */
    val externalCacheDirPath: String?
        get() {
            val appContext = AppContext.instance.context
            return appContext.externalCacheDir?.absolutePath
        }

    val externalStorageDirPath: String
        get() = Environment.getExternalStorageDirectory().toString()

    val filesDirPath: String
        get() {
            val appContext = AppContext.instance.context
            return appContext.filesDir.absolutePath
        }

    /**
     * Returns the path unchanged.
     */
    fun normalizePath(path: String): String {
        return path
    }
}
