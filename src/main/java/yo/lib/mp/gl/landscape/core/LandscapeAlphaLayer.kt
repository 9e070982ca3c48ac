package yo.lib.mp.gl.landscape.core

import app.common.ValueHolder
import app.interpolation.Tween

/**
 * The alpha of a landscape view's display object, with one tween that fades it (the HUD fades the
 * landscape out behind a message and back in once it hides).
 */
class LandscapeAlphaLayer(private val view: LandscapeView) {
    var alpha: Float
        get() = view.requireDob().alpha
        set(value) {
            view.requireDob().alpha = value
        }

    val alphaTween: Tween by lazy {
        Tween(object : ValueHolder<Float>() {
            override fun read(): Float = alpha

            override fun write(value: Float) {
                alpha = value
            }
        })
    }
}
