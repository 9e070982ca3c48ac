package yo.lib.mp.model.landscape

import app.common.Log2
import app.common.App
import rs.lib.mp.RsError
import rs.lib.mp.file.FilePath
import rs.lib.mp.file.FileIo
import rs.lib.mp.file.ZipArchive
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.CoroutineTask
import app.locale.Localizer

class LandscapeManifestDiskLoadTask(
    val parentUrl: String
) : CoroutineTask(App.backgroundDispatcher) {
    var result: LandscapeManifest? = null
        private set

    override fun doRun() {
        Log2.info("LandscapeManifestDiskLoadTask.doStart(), url=$parentUrl")
        val isFile = parentUrl.startsWith("file://") || parentUrl.startsWith("document://")
        val isContent = parentUrl.startsWith("content://")
        val isAssets = parentUrl.startsWith("assets://")
        var jsonText: String? = null
        var internalErrorMessage: String? = null
        // Stays "error" unless a directory lacks the manifest file, where it becomes
        // "fileNotFound". It is used only when jsonText ends up null.
        var errorCode = "error"
        if (isContent) {
            val zipEntryReadResult = ZipArchive.readEntryFromUrl(parentUrl, "landscape.ywlj")
            val error = zipEntryReadResult.error
            if (error != null) {
                errorFinish(error)
                return
            }
            jsonText = zipEntryReadResult.message
        } else if (isAssets) {
            jsonText = FileIo.readText(parentUrl + "/" + "landscape.ywlj")
        } else if (isFile) {
            val parentPath = FilePath(parentUrl)
            // A file URL that names a directory is read as a folder; anything else is opened as a
            // zip archive.
            if (parentPath.isDirectory2()) {
                val filePath = FilePath(parentUrl, "landscape.ywlj")
                if (!filePath.exists()) {
                    internalErrorMessage = "File not found, path=" + filePath.path
                    errorCode = "fileNotFound"
                } else {
                    jsonText = FileIo.readText(filePath.path)
                }
            }
            else {
                val zipEntryReadResult = ZipArchive.readEntryFromFile(parentPath, "landscape.ywlj")
                val error = zipEntryReadResult.error
                if (error != null) {
                    errorFinish(error)
                    return
                }
                jsonText = zipEntryReadResult.message
            }
        } else {
            errorFinish(RsError("error", "\n Unexpected scheme\n url: \"$parentUrl\"\n ".trimIndent()))
            return
        }

        // Reached when the manifest file was missing from a directory, or when a read gave null
        // text. The user sees the translated "Error", while the path detail goes into
        // internalDetails.
        if (jsonText == null) {
            val rsError = RsError(
                errorCode,
                Localizer.translate("Error")
            )
            rsError.internalDetails = internalErrorMessage
            errorFinish(rsError)
            return
        }
        result = loadJson(jsonText)
        if (result == null) {
            errorFinish(RsError("error", "Manifest JSON error"))
            return
        }
    }

    /**
     * Returns null only when the text does not parse as a JSON object; exceptions thrown by
     * readJson propagate to the caller.
     */
    private fun loadJson(jsonText: String): LandscapeManifest? {
        val json = JsonUtil.parseObjectOrNull(jsonText) ?: return null
        var manifest = LandscapeManifest()
        manifest.readJson(json)
        manifest.seal()
        return manifest
    }
}
