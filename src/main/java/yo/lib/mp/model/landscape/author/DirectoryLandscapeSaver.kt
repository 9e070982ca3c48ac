package yo.lib.mp.model.landscape.author

import rs.lib.mp.file.FileIo
import rs.lib.mp.file.FilePath
import rs.lib.mp.file.FileDeleter
import app.common.App
import app.common.Log2
import yo.lib.mp.model.landscape.LandscapeUtils
import yo.lib.mp.model.options.GeneralSettings

private val logTag = "DirectoryLandscapeSaver"

class DirectoryLandscapeSaver(
    private val landscapeId: String?,
    private val manifestJson: String,
    private val photo: ByteArray,
    private val mask: ByteArray
) : LandscapeSaver {

    override fun save(): String? {
        Log2.info(logTag, "saving $landscapeId ...")
        var usedLandscapeId = landscapeId
        if (usedLandscapeId == null) {
            // The lambda reports whether a directory with the candidate name already exists; the
            // counter of the chosen name is stored in settings so later searches can continue from
            // it.
            val findResult = LandscapeUtils.findLandscapeName { name ->
                val dir = FilePath(LandscapeUtils.authoredLandscapesDir.path, name)
                dir.exists()
            }
            if (findResult != null) {
                GeneralSettings.savedAuthorLandscapeCounter = findResult.counter
                usedLandscapeId = "file://" + LandscapeUtils.authoredLandscapesDir.path + "/" + findResult.name
            } else {
                usedLandscapeId = null
            }
        }
        if (usedLandscapeId == null) return null

        val path = usedLandscapeId.removePrefix("file://")
        val dir = FilePath(path)
        // The temp directory sits beside the target as "<path>_<timestamp>"; a leftover with the
        // same name is removed first so the writes start from an empty directory.
        val tempDir = FilePath("${path}_${App.timestamp()}")
        if (tempDir.exists()) {
            Log2.info(logTag, "removing existing temp dir... ")
            FileDeleter.deleteRecursively(tempDir)
        }

        Log2.info(logTag, "creating temp directory ${tempDir.path}")
        if (!tempDir.makeDirectories()) return null

        Log2.info(logTag, "writing manifest ...")
        val manifestPath = FilePath("${tempDir.path}/landscape.ywlj")
        // Each failed write returns null before the existing directory is touched, so the previous
        // version stays in place.
        if (!FileIo.writeTextFile(manifestPath.path, manifestJson)) return null

        Log2.info(logTag, "writing photo ...")
        val photoPath = FilePath("${tempDir.path}/photo.jpg")
        if (!FileIo.writeBytes(photoPath.path, photo)) return null

        Log2.info(logTag, "writing mask ...")
        val maskPath = FilePath("${tempDir.path}/mask.png")
        if (!FileIo.writeBytes(maskPath.path, mask)) return null

        val oldDir = FilePath("${path}_${App.timestamp()}_old")
        if (dir.exists()) {
            Log2.info(logTag, "renaming old dir")
            // The old version is moved aside rather than deleted, so it still exists if the
            // following rename fails.
            if (!dir.renameTo2(oldDir)) {
                Log2.info(logTag, "failed renaming!")
                return null
            }
        }

        Log2.info(logTag, "renaming temp dir to normal")
        val ok = tempDir.renameTo2(dir)
        // When the final rename fails, the backup is left in place and not deleted.
        if (!ok) {
            Log2.info(logTag, "failed renaming!")
        } else if (oldDir.exists()) {
            Log2.info(logTag, "deleting old dir backup")
            FileDeleter.deleteRecursively(oldDir)
        }

        Log2.info(logTag, "saving finished")
        return usedLandscapeId
    }
}
