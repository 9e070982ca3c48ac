/*
 * Gives callers one entry point per drawable kind, each returning an instance typed as an
 * interface or base type. Four methods pass the texture to a class's constructor.
 * createOutlinedDrawable builds a SkyModelDelta with no arguments.
 */
package renderers

import animated.AnimatedDrawableImpl
import app.clouds.CloudSheet
import app.clouds.CloudSheetRenderer
import app.rainbow.RainbowShape
import app.theme.SkyModelDelta
import precipitation.RainSheet
import precipitation.SheetBase
import precipitation.SnowSheet
import precipitation.SnowSheet2
import rs.lib.mp.pixi.MpTexture

/**
 * Creates the drawable types used for a texture.
 */
object DrawableFactory {

    fun createPlainDrawable(texture: MpTexture): CloudSheet {
        return CloudSheetRenderer(texture)
    }

    fun createFramedDrawable(texture: MpTexture): SheetBase {
        return RainSheet(texture)
    }

    fun createAnimatedDrawable(texture: MpTexture): RainbowShape {
        return AnimatedDrawableImpl(texture)
    }

    fun createTiledDrawable(texture: MpTexture): SnowSheet2 {
        return SnowSheet(texture)
    }

    fun createOutlinedDrawable(texture: MpTexture): SkyModelDelta {
        return SkyModelDelta()
    }
}
