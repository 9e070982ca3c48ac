/*
 * On attach, picks a random poster sprite, scales it to cover the "stub" sprite, slides it by a
 * random horizontal offset, clips it to the stub's rectangle and puts it in the stub's place.
 * Tinting uses distance D: "snow" gets the snow tint, "body" the plain tint and "container", which
 * holds the poster, the light tint. Full changes run update and light changes run updateLight.
 */
package landscape.parts

import app.common.DebugFlags
import observable.LandscapeContext
import observable.LandscapeContextDelta
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureSprite
import yo.lib.mp.gl.landscape.core.LandscapePart

class PosterPart(path: String) : LandscapePart(path) {
    private var poster: TextureSprite? = null
    private var posterHeight = 0f
    private val clipRect = Rect2()

    /**
     * "snow" is optional, while "body" and "container" are looked up with getChildByName, which
     * the code treats as required.
     */
    private fun updateLight() {
        // snow
        container.getChildByNameOrNull("snow")?.let {
            it.requestColorTransform().let { ct ->
                LandscapeContext.applyTint(context, ct, D, "snow")
                it.applyColorTransform()
            }
        }

        // body
        container.getChildByName("body").let {
            it.requestColorTransform().let { ct ->
                LandscapeContext.applyTint(context, ct, D, null)
                it.applyColorTransform()
            }
        }

        // container
        container.getChildByName("container").let {
            it.requestColorTransform().let { ct ->
                LandscapeContext.applyTint(context, ct, D, "light")
                it.applyColorTransform()
            }
        }
    }

    override fun doAttach() {
        // Math.random() is in [0, 1), so i is 0..9 and, after the increment, names run from
        // Poster1 to Poster10. The debug flag always gives Poster6.
        var i = (10 * Math.random()).toInt()
        if (DebugFlags.useFixedPoster) {
            i = 5
        }
        i++
        val posterName = "Poster$i"
        val container = container.getChildByName("container") as DisplayContainer
        val stub = container.getChildByName("stub") as TextureSprite
        val poster = buildDobForKeyOrNull(posterName) as TextureSprite?
        this.poster = poster
        // Without a poster for the key, attach returns before update(), leaving the stub in place
        // and untinted until the next context change.
        if (poster == null) {
            return
        }
        posterHeight = stub.height
        // Cover scaling fits the height first and switches to the width if that is too narrow. For
        // a 100x50 stub and a 400x100 poster, 0.5 gives a width of 200, so 0.5 is kept. For a
        // 100x100 poster, 0.5 gives a width of 50, which is less than 100, so the scale becomes
        // 1.0.
        var scale = posterHeight / poster.height
        if (stub.width > poster.width * scale) {
            scale = stub.width / poster.width
        }

        poster.setScaleX(scale)
        poster.scaleY = scale
        val margin = stub.width
        val overflow = poster.width - margin
        // A random offset in [0, overflow) shifts the poster left, so a random horizontal slice
        // shows through the stub-sized window.
        val offset = Math.random() * overflow
        poster.x = -offset.toFloat()
        // This centers the poster vertically on the stub.
        poster.y = stub.height / 2f - poster.height / 2f
        container.setClipRect(clipRect)
        // The clip rectangle covers the stub's area from the container's origin and hides the
        // poster's overflow.
        clipRect.left = 0f
        clipRect.top = 0f
        clipRect.width = stub.width
        clipRect.height = stub.height
        container.addChildAt(poster, 0)
        // The stub serves only for its size and is removed once the poster replaces it.
        if (stub.parent != null) {
            container.removeChild(stub)
        }
        update()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.fullChange) {
            update()
            return
        }
        if (delta.lightChange) {
            updateLight()
        }
    }

    private fun update() {
        updateLight()
    }

    override fun doInit() {
        setDistance(D)
    }

    override fun doDetach() {
    }

    companion object {
        /**
         * D is both the part's distance and the distance passed to every tint.
         */
        private const val D = 205f
    }
}
