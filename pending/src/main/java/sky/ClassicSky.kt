package sky

import observable.LandscapeContext
import rs.lib.mp.pixi.TextureAtlas

/**
 * The sky with its celestial objects, drawn with the sky atlas once it is loaded.
 */
class ClassicSky(context: LandscapeContext) : Sky(context) {
    lateinit var atlas: TextureAtlas
        private set

    val isAtlasLoaded: Boolean
        get() = this::atlas.isInitialized

    fun setAtlas(value: TextureAtlas) {
        atlas = value
        invalidate()
    }
}
