package backdrop

import rs.lib.mp.pixi.DisplayContainer
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.core.ReflectionSprite

/**
 * The backdrop behind a photo landscape; the water mirrors it through its Reflection.
 */
class BackdropView : DisplayContainer() {
    /**
     * Mirrors the backdrop of [view] (its attached [LandscapeView.backdropPart]).
     */
    class Reflection(view: LandscapeView) : ReflectionSprite.Reflection(view.backdropPart.requireDob())
}
