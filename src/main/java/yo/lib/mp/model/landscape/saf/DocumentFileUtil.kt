/*
 * Helpers over storage-access-framework DocumentFile folders. They find a child file or folder by
 * name with a case-insensitive fallback, list subfolders or files with a given extension, and find
 * or create a folder.
 */
package yo.lib.mp.model.landscape.saf

import androidx.documentfile.provider.DocumentFile

import java.util.Locale

object DocumentFileUtil {

    private fun find(dir: DocumentFile, name: String, fileFlag: Boolean): DocumentFile? {
        // Tries the exact name first. Only when that fails are all children scanned for a name
        // that matches ignoring case and is of the wanted kind. An exact match is returned without
        // checking its kind.
        var result = dir.findFile(name)
        if (result != null) return result
        val list = dir.listFiles()
        for (df in list) {
            if (df.isFile != fileFlag) continue
            if (df.name!!.lowercase(Locale.getDefault()) != name.lowercase(Locale.getDefault())) continue
            result = df
            break
        }
        return result
    }

    fun findDir(dir: DocumentFile, name: String): DocumentFile? {
        return find(dir, name, false)
    }

    fun findFile(dir: DocumentFile, name: String): DocumentFile? {
        return find(dir, name, true)
    }

    fun listDirs(dir: DocumentFile): List<DocumentFile> {
        val result = ArrayList<DocumentFile>()
        val list = dir.listFiles() ?: return result
        for (d in list) {
            if (!d.isDirectory) continue
            result.add(d)
        }
        return result
    }

    fun listFilesWithExtension(dir: DocumentFile, extension: String): List<DocumentFile> {
        val result = ArrayList<DocumentFile>()
        val files = dir.listFiles() ?: return result
        // The suffix includes the dot, so extension "yla" matches "a.yla" but not "ayla". Case
        // matters here.
        val suffix = "." + extension
        for (item in files) {
            if (item.isDirectory) continue
            if (!item.isFile) continue
            val fileName = item.name!!
            if (!fileName.endsWith(suffix)) continue
            result.add(item)
        }
        return result
    }

    /**
     * Find directory by name or create a new one.
     */
    fun mkdir(parentDir: DocumentFile, name: String): DocumentFile? {
        // Same order as find: exact name, then a case-insensitive match among directories, and
        // only then createDirectory, which returns null if it cannot create one.
        val requireDir = parentDir.findFile(name)
        if (requireDir != null) {
            return requireDir
        }
        val list: Array<DocumentFile> = parentDir.listFiles()
        var dir: DocumentFile? = null
        for (item in list) {
            if (!item.isDirectory) {
                continue
            }
            val fileName = item.name!!.lowercase(Locale.getDefault())
            if (fileName != name.lowercase(Locale.getDefault())) {
                continue
            }
            dir = item
            break
        }
        return dir ?: parentDir.createDirectory(name)
    }
}
