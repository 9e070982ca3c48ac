/*
 * Manages the user-chosen storage access framework tree that holds landscapes. The tree URI is
 * kept in GeneralOptions with a permission grant on it, and a top-level folder with "my" and
 * "imported" subfolders is laid out inside. initializeWithUri takes permission, stores the URI and
 * builds the folders. initDirs caches the resulting DocumentFiles for getDir, checkDirType and
 * findOrCreateDir. Forgetting the folder, or a successful initialization, announces a major change
 * through LandscapeStorageNotifier.
 */
package yo.lib.mp.model.landscape.saf

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri

import androidx.documentfile.provider.DocumentFile

import app.util.ThreadChecks

import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

import app.platform.UriPermissions

import app.platform.SceneContext

import app.common.AppContext
import app.common.Log2

import app.diagnostics.CrashReporter

import yo.lib.mp.model.Disk
import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.storage.LandscapeStorageAccess
import yo.lib.mp.model.storage.YoStorage

class LandscapeStorage : LandscapeStorageAccess() {

    companion object {
        const val LOG_TAG = "LandscapeStorage"

        /**
         * Percent-decodes as UTF-8, e.g. "a%3Ab" becomes "a:b". If the charset is reported
         * unsupported, the input comes back unchanged.
         */
        fun decode(str: String): String {
            var result = str
            try {
                result = URLDecoder.decode(str, "utf-8")
            } catch (e: UnsupportedEncodingException) {
            }
            return result
        }

        /**
         * Maps a stored folder value back to its constant, e.g. "imported" to IMPORTED. Matching
         * is exact, and unknown values throw.
         */
        fun fromString(value: String): StorageDirType {
            for (type in StorageDirType.entries.toTypedArray()) {
                if (type.value == value) return type
            }
            throw IllegalArgumentException("Unknown value ${value}")
        }

        /**
         * The landscape files (*.yla) in a legacy folder; none when it is missing or unreadable.
         */
        fun findLandscapes(dir: File): List<File> =
            dir.listFiles()?.filter { it.isFile && it.name.endsWith("yla") } ?: emptyList()
    }

    /**
     * Set only to true if directories are actually created.
     */
    private var isDirectoriesInitialized = false
    /**
     * Set only by a successful initDirs and not reset elsewhere in this class, so it keeps the
     * last folders found.
     */
    private var storageFiles: StorageFiles? = null

    private val context: Context = AppContext.getContext()

    /**
     * The legacy file-system folder of the given kind (as Disk.getStorageDirPath), where
     * landscapes were kept before the storage access framework.
     */
    fun getRootPath(kind: Int): String = Disk.getStorageDirPath(kind)

    private class StorageFiles {
        var yoWindowDir: DocumentFile? = null
        var authorDir: DocumentFile? = null
        var importedDir: DocumentFile? = null
    }

    enum class StorageDirType(@JvmField val value: String) {
        YOWINDOW("YoWindow"),
        MY("my"),
        IMPORTED("imported")
    }

    private fun getDir(type: StorageDirType): DocumentFile? {
        val storageFiles = storageFiles ?: return null
        return when (type) {
            StorageDirType.MY -> storageFiles.authorDir
            StorageDirType.IMPORTED -> storageFiles.importedDir
            StorageDirType.YOWINDOW -> storageFiles.yoWindowDir
        }
    }

    /**
     * Resolves the folder layout from the stored URI on every call and may create folders. A
     * picked tree already named like the top-level folder is used directly; otherwise that folder
     * is found or made inside it, and then "my" and "imported" inside that. Any failure returns
     * null and leaves the previous cache as it was.
     */
    private fun initDirs(): StorageFiles? {
        val result = StorageFiles()
        val uriString = getStorageUri() ?: return null
        // Logs the URI only until the first success.
        if (!isDirectoriesInitialized) {
            Log2.info(LOG_TAG, "initDirs: $uriString")
        }
        val rootDir = DocumentFile.fromTreeUri(context, Uri.parse(uriString))
        if (rootDir == null) {
            Log2.error("Problem opening root dir document file")
            return null
        }
        val rootName = rootDir.name
        if (rootName == StorageDirType.YOWINDOW.value) {
            result.yoWindowDir = rootDir
            Log2.info(LOG_TAG, "initDirs: using root dir as YoWindow folder")
        } else {
            result.yoWindowDir = DocumentFileUtil.mkdir(rootDir, StorageDirType.YOWINDOW.value)
            if (result.yoWindowDir == null) {
                Log2.error("YoWindow dir was NOT created")
                return null
            }
        }
        val yoWindowDir = result.yoWindowDir ?: return null
        result.authorDir = DocumentFileUtil.mkdir(yoWindowDir, StorageDirType.MY.value)
        result.importedDir = DocumentFileUtil.mkdir(yoWindowDir, StorageDirType.IMPORTED.value)
        if (result.authorDir == null || result.importedDir == null) {
            // Records for crash reports which folder failed; a missing one shows as the string
            // "null".
            CrashReporter.setStringKey("my_dir", result.authorDir?.uri.toString())
            CrashReporter.setStringKey("imported_dir", result.importedDir?.uri.toString())
            Log2.error("Failed to find or create a landscape dir")
            return null
        }
        isDirectoriesInitialized = true
        storageFiles = result
        return result
    }

    /**
     * Tests by URI prefix whether a document lies inside the given folder. If the folder is not
     * cached, initDirs runs first; with no stored tree the answer is false.
     */
    fun checkDirType(uri: String, type: StorageDirType): Boolean {
        if (GeneralOptions.storageYoWindowFolder == null) return false
        var dir = getDir(type)
        if (dir == null) {
            dir = findOrCreateDir(type) ?: return false
        }
        val dirUri = dir.uri.toString()
        return uri.startsWith(dirUri)
    }

    fun findOrCreateDir(dirType: StorageDirType): DocumentFile? {
        // Runs initDirs on every call, so deleted folders are recreated.
        if (initDirs() == null) return null
        return getDir(dirType)
    }

    override fun forgetCurrentStorageFolder() {
        // Nothing happens when no tree is stored.
        val treeUri = getStorageUri() ?: return
        Log2.info(LOG_TAG, "forgetCurrentStorageFolder: $treeUri")
        GeneralOptions.storageYoWindowFolder = null
        isDirectoriesInitialized = false
        UriPermissions.releasePermission(context, Uri.parse(treeUri))
        LandscapeStorageNotifier.INSTANCE.dispatchMajorChange()
    }

    override fun getStorageUri(): String? = if (GeneralOptions.storageYoWindowFolder == null) null else GeneralOptions.storageYoWindowFolder

    @SuppressLint("NewApi")
    override fun initializeWithUri(uri: String) {
        ThreadChecks.check()
        val uri = Uri.parse(uri)
        UriPermissions.takePermission(context, uri)
        val root = DocumentFile.fromTreeUri(context, uri)
        if (root != null) {
            // The URI is kept only if initDirs then succeeds; on failure it is cleared again.
            GeneralOptions.storageYoWindowFolder = root.uri.toString()
        }
        // Makes initDirs log the new tree's URI.
        isDirectoriesInitialized = false
        val dirs = initDirs()
        if (dirs == null) {
            Log2.error("initializeWithUri: can not access storage dir")
            GeneralOptions.storageYoWindowFolder = null
        } else {
            LandscapeStorageNotifier.INSTANCE.dispatchMajorChange()
        }
    }

    override fun isInitialized(): Boolean {
        if (!YoStorage.isSafAvailable) return false
        val uriStr = GeneralOptions.storageYoWindowFolder
        val treeUri = if (uriStr == null) null else Uri.parse(uriStr)
        // Needs the framework to be available, a stored URI and a permission still held on it; the
        // folders themselves are not checked.
        return treeUri != null && UriPermissions.hasPermission(context, treeUri)
    }

    override fun isStorageDirAvailable(): Boolean {
        if (!isInitialized()) return false
        return findOrCreateDir(StorageDirType.YOWINDOW) != null
    }

    override fun isUsingPrimaryStorageRoot(): Boolean {
        if (GeneralOptions.storageYoWindowFolder == null) return false
        val decoded = decode(checkNotNull(GeneralOptions.storageYoWindowFolder))
        // Rewrites the decoded tree form into the root form so it can be compared with the primary
        // root URI. For example, "tree/primary:/document/primary:" becomes "root/primary".
        val decodedUri = decoded.replace("tree/primary:/document/primary:", "root/primary")
        val uri = Uri.parse(decodedUri)
        val context = AppContext.getContext()
        return uri == SceneContext.getPrimaryRootUri(context)
    }
}

/**
 * A storage for the given context; the storage works in the app's context.
 */
@Suppress("UNUSED_PARAMETER")
fun LandscapeStorage(context: Context): LandscapeStorage = LandscapeStorage()
