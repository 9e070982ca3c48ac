package yo.lib.mp.gl.landscape.core

import observable.LandscapeContext
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject

/**
 * The sprite a water layer mirrors: it holds the reflections (each a display object and the level
 * it is mirrored about) drawn into the water.
 */
class ReflectionSprite(val context: LandscapeContext) : DisplayContainer() {
    val reflections = mutableListOf<Reflection>()

    fun addReflection(reflection: Reflection) {
        reflections.add(reflection)
    }

    fun removeReflection(reflection: Reflection) {
        reflections.remove(reflection)
    }

    open class Reflection(val dob: DisplayObject) {
        open fun getLevel(): Float = 0f
    }
}
