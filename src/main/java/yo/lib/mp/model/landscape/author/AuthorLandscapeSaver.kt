/*
 * Picks one of three savers by the chosen storage kind, hands it the manifest text, photo bytes
 * and mask bytes, and returns the id that saver produces, or null when it fails.
 */
package yo.lib.mp.model.landscape.author

import app.common.Log2

class AuthorLandscapeSaver(
    val landscapeId: String?,
    val storage: Storage
) {

    @Suppress("unused")
    enum class Storage {
        ZipFile, ZipSafFile, Directory
    }

    /**
     * Save a landscape project with the saver matching [storage].
     * If landscapeId is null - creates new one.
     */
    fun save(manifestJson: String, photo: ByteArray, mask: ByteArray): String? {
        Log2.info("AuthorLandscapeSaver", "saving to ${storage} -> ${landscapeId}")
        // The when covers every Storage value without an else branch, so adding a value forces a
        // new branch here.
        val saver = when(storage) {
            Storage.ZipFile -> ZipLandscapeSaver(landscapeId, manifestJson, photo, mask)
            Storage.ZipSafFile -> ZipLandscapeSafSaver(landscapeId, manifestJson, photo, mask)
            Storage.Directory -> DirectoryLandscapeSaver(landscapeId, manifestJson, photo, mask)
        }
        val result = saver.save()
        Log2.info("AuthorLandscapeSaver", "landscaped saved landscapeId=${result}")
        return result
    }
}
