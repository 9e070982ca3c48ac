package backdrop

import rs.lib.mp.pixi.DisplayContainer
import yo.lib.mp.gl.landscape.core.ReflectionSprite

/**
 * The backdrop behind a photo landscape; the water mirrors it through its Reflection.
 */
class BackdropView : DisplayContainer() {
    class Reflection(view: BackdropView) : ReflectionSprite.Reflection(view)
}
