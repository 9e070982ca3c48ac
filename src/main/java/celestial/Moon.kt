/*
 * Assembles a moon from a texture atlas: a back disc, a body sprite showing the last phase region,
 * and a shadow clip whose sixteen frames are the moon_phase regions, all pivoted at their centres.
 * MoonBox places and tints it, and updateShadowFrame turns a phase into a shadow frame. With
 * DebugFlags.interactiveEnabled, the listener started in doAdded and stopped in doRemoved steps
 * the phase on each event.
 */
package celestial

import app.common.DebugFlags
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.RenderTextureDrawer
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureSprite
import app.util.IntFormat

class Moon(atlas: TextureAtlas) : DisplayContainer() {
    private var phase = 0f
    private val backSprite: TextureSprite

    val bodySprite: TextureSprite
    private val shadow: MovieClip
    private val ticker = TapListener()
    private val tickListener = object : TapListener.TapHandler() {
        override fun handle(e: PixiEvent) {
            // Debug stepping adds 0.05 per event, and the phase wraps to 0 once it passes 1.02, so
            // the hidden range near 1 is also shown.
            phase += 0.05f
            if (phase > 1.02) {
                phase = 0f
            }
            updateShadowFrame(phase)
        }
    }

    init {
        name = "Moon"
        if (DebugFlags.interactiveEnabled) {
            setInteractive(true)
        }
        val twelveBodies = ArrayList<RenderTextureDrawer>()
        // Loads regions 0 to 15; checkNotNull throws if any is missing, so construction fails
        // instead of building a clip with gaps.
        for (i in 0..15) {
            val texture = atlas.findRegion("moon_phase_" + IntFormat.format(i))
            twelveBodies.add(checkNotNull(texture))
        }
        backSprite = TextureSprite(atlas.findRegion("moon_back"))
        backSprite.name = "back"
        backSprite.pivotX = backSprite.width / 2f
        backSprite.pivotY = backSprite.height / 2f
        addChild(backSprite)


        bodySprite = TextureSprite(twelveBodies[15])
        bodySprite.name = "body"
        bodySprite.pivotX = bodySprite.width / 2f
        bodySprite.pivotY = bodySprite.height / 2f
        bodySprite.index = 1
        addChild(bodySprite)

        shadow = MovieClip(twelveBodies.toTypedArray())
        shadow.name = "shadow"
        shadow.pivotX = shadow.width / 2f
        shadow.pivotY = shadow.height / 2f
        shadow.color = 0xFFFFFF
        shadow.scale = 1.1f
        addChild(shadow)
    }

    override fun doAdded() {
        super.doAdded()
        if (DebugFlags.interactiveEnabled) {
            ticker.start(this, tickListener)
        }
    }

    override fun doRemoved() {
        super.doRemoved()
        if (DebugFlags.interactiveEnabled) {
            ticker.stop()
        }
    }

    fun applyColor(color: Int) {
        backSprite.color = color
        shadow.color = color
    }

    fun updateShadowFrame(phase: Float) {
        var visible = true
        // Maps phase onto frames in reverse: phase 0 gives 16, which is clamped to 15 below, 0.5
        // gives 8 - 1 = 7, and 0.94 gives 1 - 1 = 0.
        var index = (17 * (1 - phase)).toInt() - 1
        if (index == 16) {
            index--
        }
        // Near phase 1 the index drops to -1; for example, 0.97 gives 0 - 1 = -1. Above 0.95 the
        // shadow is hidden, otherwise frame 0 is used.
        if (index < 0) {
            if (phase > 0.95) {
                visible = false
            }
            index = 0
        }
        shadow.isVisible = visible
        if (visible) {
            shadow.gotoFrame(index)
        }
    }

    fun setShadowRotation(r: Float) {
        shadow.rotation = r
    }

    companion object
}
