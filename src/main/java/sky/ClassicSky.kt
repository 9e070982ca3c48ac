package sky

import celestial.MoonBox
import celestial.SunBox
import observable.LandscapeContext
import rs.lib.mp.pixi.TextureAtlas

/**
 * The sky with its celestial objects, the sun and the moon, drawn from the sky atlas once it is
 * loaded.
 */
class ClassicSky(context: LandscapeContext) : Sky(context) {
    lateinit var atlas: TextureAtlas
        private set

    val isAtlasLoaded: Boolean
        get() = this::atlas.isInitialized

    fun setAtlas(value: TextureAtlas) {
        val first = !isAtlasLoaded
        atlas = value
        if (first) {
            addChild(MoonBox(this))
            addChild(SunBox(this))
        }
        invalidate()
    }
}
