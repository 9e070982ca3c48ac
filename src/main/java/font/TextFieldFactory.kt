package font

import rs.lib.mp.pixi.Stage

/**
 * Makes empty text fields on the current thread's stage's font manager.
 */
class TextFieldFactory private constructor() {
    fun create(style: TextStyle): TextField = TextField(Stage.current().textureCache, "", style)

    companion object {
        @JvmField
        val instance = TextFieldFactory()
    }
}
