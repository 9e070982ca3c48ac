/*
 * Creates the bitmap texture load task for either a string path or a locator, passing an optional
 * existing texture straight through, so callers never construct the implementation class
 * themselves.
 */
package rs.lib.mp.pixi

import bitmap.MpBitmapTextureLoadTaskImpl
import app.state.LegacyBase

object MpBitmapTextureLoadTaskFactory {
    fun createBitmapLoadTaskForPath(
        renderer: MpPixiRenderer,
        path: String,
        texture: MpTexture? = null
    ): MpBitmapTextureLoadTask {
        return MpBitmapTextureLoadTaskImpl(renderer, path, texture)
    }

    fun createBitmapLoadTaskForLocator(
        renderer: MpPixiRenderer,
        locator: LegacyBase,
        texture: MpTexture? = null
    ): MpBitmapTextureLoadTask {
        return MpBitmapTextureLoadTaskImpl(renderer, locator, texture)
    }
}
