package app.landscape.photo

import rs.lib.mp.file.FileDownloadClientTask
import rs.lib.mp.file.FilePath
import rs.lib.mp.task.Task
import yo.lib.mp.model.landscape.LandscapeServer

/**
 * Downloads one file of a remote photo landscape (photo, mask, depth, parallax or water map) from
 * the landscape server into the landscape's cache folder, where its manifest already is.
 */
internal fun PhotoLandscapeView.createFileTask(fileName: String): Task {
    val shortId = LandscapeServer.parseShortId(viewInfo.landscapeInfo.id)
    return FileDownloadClientTask(
        LandscapeServer.resolvePhotoFileUrl(shortId, fileName),
        FilePath(LandscapeServer.resolveCachePath(shortId))
    )
}
