package rs.lib.mp.pixi

import bitmap.MpBitmapTextureLoadTaskImpl
import resource.ResourceLocator

/**
 * Both factory methods return the same implementation. They differ only in how the source is
 * named: by path or by locator. The texture argument defaults to null.
 */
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
        locator: ResourceLocator,
        texture: MpTexture? = null
    ): MpBitmapTextureLoadTask {
        return MpBitmapTextureLoadTaskImpl(renderer, locator, texture)
    }
}
