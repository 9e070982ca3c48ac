package reflect

import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.core.LandscapeReflection

/**
 * What a landscape's water mirrors as a whole: the display object behind the water (the sky of
 * its view).
 */
class ReflectionSource(val target: DisplayObject) {

    /**
     * The source's mirror image among a [LandscapeReflection]'s reflections.
     */
    class Reflection(source: ReflectionSource) : LandscapeReflection.Reflection(source.target)
}
