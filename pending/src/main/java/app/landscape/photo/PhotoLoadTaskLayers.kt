package app.landscape.photo

import photo.PhotoData
import rs.lib.mp.pixi.MpTexture

/*
 * What PhotoLandscapeView takes from a finished PhotoLoadTask, over its loaders: the photo, the
 * depth map behind it (back layer), the parallax map (front layer), the water mask (overlay) and
 * the photo's scale.
 */

val PhotoLoadTask.photo: MpTexture?
    get() = photoLoader

val PhotoLoadTask.backLayer: MpTexture?
    get() = depthLoader

val PhotoLoadTask.frontLayer: MpTexture?
    get() = parallaxLoader

val PhotoLoadTask.overlayLayer: MpTexture?
    get() = waterMaskLoader

val PhotoLoadTask.photoScale: Float
    get() = scale

/** The photo's pixel data; no loader of the task makes it yet, so it is null. */
val PhotoLoadTask.photoData: PhotoData?
    get() = null
