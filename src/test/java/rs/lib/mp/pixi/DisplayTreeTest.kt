/*
 * Builds display trees on the stage of a headless renderer and checks the numbers they yield.
 * World transforms are read from the sprite's matrix, with scale at index 0 and translation at
 * indices 2 and 5, and hit-tests go through the stage's interaction picker. Colour checks read the
 * sprite's multipliers after renderFrame, and quad counts come from the renderer's batch after a
 * frame.
 */
package rs.lib.mp.pixi

import stubs.gl.headlessRenderer
import android.app.Application
import app.common.AppContext
import color.ColorTransformUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.gl.HeadlessRenderer

/**
 * A tree of containers and sprites on a stage: world transforms, alpha, colour and hit-tests after
 * moves and re-parenting, and a frame walked by the batch renderer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DisplayTreeTest {
    private lateinit var renderer: HeadlessRenderer
    private lateinit var stage: Stage

    @Before
    fun setUp() {
        AppContext.application = RuntimeEnvironment.getApplication()
        renderer = headlessRenderer()
        stage = renderer.stage
    }

    /**
     * Makes a sprite on a blank RGBA texture of the given size, at 4 bytes a pixel.
     */
    private fun sprite(width: Int, height: Int): TextureSprite {
        val texture = MpTexture(renderer.textureManager, width, height, 4, ByteArray(width * height * 4), 0)
        return TextureSprite(RenderTextureDrawer(texture))
    }

    @Test
    fun worldTransformAlphaAndHitTestFollowMovesAndReparenting() {
        val outer = DisplayContainer()
        outer.x = 100f
        outer.y = 50f
        outer.setScale(2f)
        outer.alpha = 0.5f
        val inner = DisplayContainer()
        inner.x = 10f
        inner.alpha = 0.5f
        val s = sprite(20, 10)
        s.x = 5f
        s.y = 5f
        s.isInteractive = true
        inner.addChild(s)
        outer.addChild(inner)
        stage.addChild(outer)

        assertSame(stage, s.stage)
        val m = s.worldTransform
        // x is 100 + 2 × (10 + 5) = 130 and y is 50 + 2 × (0 + 5) = 60, since only outer scales.
        assertEquals(130f, m[2], 0.001f)
        assertEquals(60f, m[5], 0.001f)
        assertEquals(2f, m[0], 0.001f)
        // Alpha multiplies down the tree: 0.5 × 0.5.
        assertEquals(0.25f, s.worldAlpha, 0.001f)
        // The sprite covers 130..170 x 60..80 on the stage.
        assertSame(s, stage.interaction.pickTarget(150f, 70f))
        assertNull(stage.interaction.pickTarget(175f, 70f))

        outer.x = 200f
        // Moving outer by 100 shifts the sprite's world x from 130 to 230 without any call to
        // refresh it.
        assertEquals(230f, s.worldTransform[2], 0.001f)
        assertNull(stage.interaction.pickTarget(150f, 70f))
        assertSame(s, stage.interaction.pickTarget(250f, 70f))
        // Undoing the transform gives (250 − 230) / 2 = 10 and (70 − 60) / 2 = 5.
        val p = s.globalToLocal(PointF2(250f, 70f), PointF2())
        assertEquals(10f, p.x, 0.001f)
        assertEquals(5f, p.y, 0.001f)

        // Moved out of the scaled, half transparent container onto the stage itself.
        stage.addChild(inner)
        // Adding inner to the stage first takes it out of outer, so a node has only one parent.
        assertTrue(outer.children.isEmpty())
        assertSame(stage, inner.parent)
        // x is now 10 + 5 = 15 at scale 1 and alpha is inner's own 0.5, so the sprite spans 15..35
        // × 5..15 and (20, 10) hits it.
        assertEquals(15f, s.worldTransform[2], 0.001f)
        assertEquals(1f, s.worldTransform[0], 0.001f)
        assertEquals(0.5f, s.worldAlpha, 0.001f)
        assertSame(s, stage.interaction.pickTarget(20f, 10f))

        inner.isVisible = false
        assertFalse(s.isWorldVisible)
        assertNull(stage.interaction.pickTarget(20f, 10f))

        stage.removeChild(inner)
        assertNull(s.stage)
        assertFalse(s.isOnStage)
    }

    @Test
    fun rotationAndPivotAndCustomTransform() {
        val c = DisplayContainer()
        c.x = 100f
        c.y = 100f
        c.rotation = (Math.PI / 2).toFloat()
        val s = sprite(10, 10)
        s.pivotX = 5f
        s.pivotY = 5f
        c.addChild(s)
        stage.addChild(c)
        // The sprite's local corner (10, 0) is (5, -5) from its pivot, turned a quarter clockwise.
        val p = s.localToGlobal(PointF2(10f, 0f), PointF2())
        // With y pointing down, the quarter turn takes (5, −5) to (5, 5), and the container adds
        // (100, 100).
        assertEquals(105f, p.x, 0.001f)
        assertEquals(105f, p.y, 0.001f)

        // The six numbers form a 2 by 3 matrix, here a shift by (7, 3).
        s.customTransform = floatArrayOf(1f, 0f, 7f, 0f, 1f, 3f)
        val q = s.localToGlobal(PointF2(0f, 0f), PointF2())
        // The origin becomes (7, 3), the quarter turn makes it (−3, 7), and the container moves it
        // to (97, 107), so the pivot plays no part once a custom transform is set.
        assertEquals(97f, q.x, 0.001f)
        assertEquals(107f, q.y, 0.001f)
    }

    @Test
    fun containerColorTransformReachesSpritesInTheFrame() {
        val c = DisplayContainer()
        val s = sprite(4, 4)
        c.addChild(s)
        stage.addChild(c)
        c.setColor(0xff8000)
        renderer.renderFrame()
        // 0xff8000 gives red 255/255 = 1, green 128/255 ≈ 0.502 and blue 0.
        assertEquals(1f, s.colorMultipliers[0], 0.001f)
        assertEquals(0.502f, s.colorMultipliers[1], 0.001f)
        assertEquals(0f, s.colorMultipliers[2], 0.001f)
        // Every corner of the sprite takes the composite.
        assertEquals(0.502f, s.colorMultipliers[13], 0.001f)

        c.removeChild(s)
        stage.addChild(s)
        s.colorTransform = null
        renderer.renderFrame()
        // Without any transform the corners keep their last colours.
        assertEquals(0.502f, s.colorMultipliers[1], 0.001f)

        // A sprite's own transform under the container's multiplies with it.
        c.addChild(s)
        s.colorTransform = ColorTransformUtil.setColor(ColorTransformUtil.create(), 0x808080)
        c.setColor(0xff8000)
        renderer.renderFrame()
        assertEquals(0.502f, s.colorMultipliers[0], 0.001f)
        // Red is 1 × 0.502 = 0.502, and green is 0.502 × 0.502 ≈ 0.252.
        assertEquals(0.252f, s.colorMultipliers[1], 0.001f)
    }

    @Test
    fun frameWalksOnlyVisibleSprites() {
        val c = DisplayContainer()
        val a = sprite(8, 8)
        val b = sprite(8, 8)
        val hidden = sprite(8, 8)
        hidden.isVisible = false
        c.addChild(a)
        c.addChild(b)
        c.addChild(hidden)
        stage.addChild(c)
        val quad = ColorQuad()
        stage.addChild(quad)

        renderer.renderFrame()
        // a, b and the colour quad make 3, and the hidden sprite adds none.
        assertEquals(3, renderer.batch.getLastQuadCount())

        c.isVisible = false
        renderer.renderFrame()
        // Hiding c drops both of its sprites and leaves the quad.
        assertEquals(1, renderer.batch.getLastQuadCount())
    }

    @Test
    fun aPortraitStageIsNotLandscapeAndTakesThePortraitOrientation() {
        val portrait = headlessRenderer(600, 800).stage
        // 600 wide by 800 high is taller than wide.
        assertFalse(portrait.isLandscape())
        // The orientation keys the landscape's stored transforms: 1 portrait, 2 landscape.
        assertEquals(1, portrait.orientation)
    }

    @Test
    fun childOrderAndRemoval() {
        val c = DisplayContainer()
        val a = DisplayContainer()
        a.name = "a"
        val b = DisplayContainer()
        b.name = "b"
        c.addChild(a)
        c.addChild(b)
        // Adding b again at index 0 moves it rather than adding a second copy, so the order
        // becomes b, a.
        c.addChildAt(b, 0)
        assertSame(b, c.getChildAt(0))
        assertSame(a, c.getChildByName("a"))
        assertEquals(-1, c.getChildIndexByName("x"))
        c.removeChildren()
        assertTrue(c.children.isEmpty())
        assertNull(a.parent)
        try {
            c.removeChild(a)
            // AssertionError is not a RuntimeException, so it escapes the catch below and fails
            // the test if no exception came.
            throw AssertionError("removing a missing child must fail")
        } catch (e: RuntimeException) {
            assertTrue(e.message!!.startsWith("child not found"))
        }
    }

    @Test
    fun addChildAtTakesTheParentColourAndMovesAChildToTheEnd() {
        val c = DisplayContainer()
        val a = DisplayContainer()
        c.addChild(a)
        stage.addChild(c)
        c.setColor(0xff8000)
        val s = sprite(4, 4)
        stage.addChild(s)
        renderer.renderFrame()
        // A sprite drawn elsewhere takes the container's colour once moved into it.
        c.addChildAt(s, 0)
        renderer.renderFrame()
        // After the next frame s, now under c, shows green 0.502 as the other children would.
        assertEquals(0.502f, s.colorMultipliers[1], 0.001f)
        // The count before the child is taken out moves it to the end.
        c.addChildAt(s, c.children.size)
        // children.size was 2, and once s is taken out that index is the end of [a], so the order
        // becomes a, s.
        assertSame(a, c.getChildAt(0))
        assertSame(s, c.getChildAt(1))
    }
}
