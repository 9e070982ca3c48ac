package inspector

import app.common.ValueHolder
import rs.lib.mp.gl.display.Box
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage
import app.ui.UiManager

/**
 * Read and write handles on a display object's position, size and alpha, for the sheet's animators.
 */
internal fun DisplayObject.getXWrapper(): ValueHolder<Float> = object : ValueHolder<Float>() {
    override fun read(): Float = x

    override fun write(value: Float) {
        x = value
    }
}

internal fun DisplayObject.getYWrapper(): ValueHolder<Float> = object : ValueHolder<Float>() {
    override fun read(): Float = y

    override fun write(value: Float) {
        y = value
    }
}

internal fun DisplayObject.getAlphaWrapper(): ValueHolder<Float> = object : ValueHolder<Float>() {
    override fun read(): Float = alpha

    override fun write(value: Float) {
        alpha = value
    }
}

internal fun Box.getWidthWrapper(): ValueHolder<Float> = widthWrapper

internal fun Box.getHeightWrapper(): ValueHolder<Float> = heightWrapper

internal val DisplayObject._worldTransform: FloatArray
    get() = worldTransform

/**
 * The stage's theme values (colours, alphas), read through its UI manager.
 */
internal val Stage.theme: UiManager
    get() = uiManager
