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
     * Where downloaded files go: the app's external files directory, or its internal one when
     * there is no external storage.
     */
    val externalRootDir: String
        get() {
            val appContext = AppContext.instance.context
            return (appContext.getExternalFilesDir(null) ?: appContext.filesDir).absolutePath
        }

    /**
     * The internal files directory when downloads go elsewhere: files already there are used
     * instead of being downloaded again. Null when it is the download directory itself.
     */
    val hddRootDir: String?
        get() = filesDirPath.takeIf { it != externalRootDir }

    @JvmStatic
    fun getInstance(): StorageRoot = this

    /** Where the app writes files for the user to take (exports): the download directory. */
    fun getDataRoot(): String = externalRootDir

    /**
     * Returns the path unchanged.
     */
    fun normalizePath(path: String): String {
        return path
    }
}
