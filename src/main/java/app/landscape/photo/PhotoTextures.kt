package app.landscape.photo

import app.landscape.stage.LandscapeStage
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.PixiTextureTask

/**
 * The stage a photo texture loads for: the current landscape stage.
 */
internal val PixiTextureTask.stage: LandscapeStage
    get() = LandscapeStage.stage

/**
 * Sets the factory that makes the texture's load task again, when its pixels are to be reloaded.
 */
internal fun MpTexture.setRenderContext(factory: PixiTextureTask.Factory) {
    renderContext = factory
}
