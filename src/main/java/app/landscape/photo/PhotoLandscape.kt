package app.landscape.photo

import yo.lib.mp.gl.landscape.core.Landscape

/**
 * A landscape made of a photo (with its mask, depth, parallax and water maps), shown by a
 * [PhotoLandscapeView] over the sky.
 */
class PhotoLandscape : Landscape() {
    val isManifestLoaded: Boolean
        get() = info?.hasManifest == true

    override fun doInit() {
        setView(PhotoLandscapeView(this, requireInfo().defaultView))
    }

    override fun toString(): String = "PhotoLandscape, id=${info?.id}"
}
