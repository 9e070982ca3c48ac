/*
 * Builds a landscape that shows only sky. initLandscapeInfo creates its info and a manifest named
 * "Sky", runs setup with the given context, then applies the info. doInit attaches a SkyRenderer
 * as the view.
 */
package app.landscape.sky

import observable.LandscapeContext
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

class SkyLandscape : Landscape() {

    fun initLandscapeInfo(context: LandscapeContext) {
        val landscapeInfo = LandscapeInfo("com.yowindow.sky")
        landscapeInfo.manifest = LandscapeManifest().apply {
            name = "Sky"
        }
        name = "SkyLandscape"
        setup(context, landscapeInfo)
        landscapeInfo.apply()
    }

    override fun doInit() {
        setView(SkyRenderer(this))
    }

    override fun toString(): String = "SkyLandscape"

    companion object
}
