package app.landscape.photo

import photo.PhotoData
import rs.lib.mp.file.FileDownloadClientTask
import rs.lib.mp.pixi.RenderTextureDrawer

/*
 * What PhotoLandscapeView takes from a finished PhotoLoadTask, over its loaders: the photo, the
 * depth map behind it (back layer), the parallax map (front layer), the water mask (overlay) and
 * the photo's scale. Each texture is handed whole, with a frame that follows its size.
 */

val PhotoLoadTask.photo: RenderTextureDrawer?
    get() = photoLoader?.let { RenderTextureDrawer(it) }

val PhotoLoadTask.backLayer: RenderTextureDrawer?
    get() = depthLoader?.let { RenderTextureDrawer(it) }

val PhotoLoadTask.frontLayer: RenderTextureDrawer?
    get() = parallaxLoader?.let { RenderTextureDrawer(it) }

val PhotoLoadTask.overlayLayer: RenderTextureDrawer?
    get() = waterMaskLoader?.let { RenderTextureDrawer(it) }

val PhotoLoadTask.photoScale: Float
    get() = scale

/** The photo's pixel data; no loader of the task makes it yet, so it is null. */
val PhotoLoadTask.photoData: PhotoData?
    get() = null

/** The download of one of the landscape's files, under the name the load task calls it by. */
fun PhotoLandscapeView.createFileTask(fileName: String): FileDownloadClientTask = createFileDownloadTask(fileName)
