package font

import rs.lib.mp.pixi.Stage

/**
 * Makes empty text fields in a style, drawn with the glyphs of the calling thread's stage.
 */
object FontStyleFactory {
    fun create(style: TextStyle): TextField {
        return TextField(Stage.current().textureCache, "", style)
    }
}
