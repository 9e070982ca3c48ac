/*
 * Puts Button2 instances on a headless renderer's stage with empty skin styles, drives them by
 * touches and setters, and checks the results after validate(). The tests cover press and release
 * states with onPress, icon placement by start padding, a height taken from the icon, and the icon
 * colour. Each button gets a fresh renderer from styledRenderer.
 */
package app.ui

import stubs.gl.HeadlessRenderer
import stubs.gl.headlessRenderer
import android.app.Application
import android.view.MotionEvent
import app.common.AppContext
import input.TimedMotionEvent
import org.junit.Assert.assertEquals
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.RenderTextureDrawer
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * A button pressed and released on the stage: its state, skin and onPress.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class Button2Test {
    @Test
    fun pressShowsTheDownSkinAndReleaseFiresOnPress() {
        val stage = styledRenderer().stage
        val button = Button2()
        val up = AlphaSkin()
        button.setUpSkin(up)
        button.setSize(100f, 40f)
        stage.addChild(button)
        // The 100x40 size puts a touch at 50,20 inside the button and one at 300,300 outside it.
        button.validate()
        var presses = 0
        button.onPress.addListener(EventListener<Event> { presses++ })

        stage.dispatchTouch(touch(MotionEvent.ACTION_DOWN, 50f, 20f), 0)
        assertEquals(Button2.STATE_DOWN, button.getState())
        // Only an up skin is set, so the pressed button still shows it as its first child.
        assertSame(up, button.getChildAt(0))
        stage.dispatchTouch(touch(MotionEvent.ACTION_UP, 50f, 20f), 10)
        assertEquals(Button2.STATE_UP, button.getState())
        assertEquals(1, presses)

        // A release off the button leaves it up without a press.
        stage.dispatchTouch(touch(MotionEvent.ACTION_DOWN, 50f, 20f), 20)
        stage.dispatchTouch(touch(MotionEvent.ACTION_UP, 300f, 300f), 30)
        assertEquals(Button2.STATE_UP, button.getState())
        assertEquals(1, presses)
    }

    @Test
    fun startPaddingIsTheLeftSideInALeftToRightLayout() {
        val (button, icon) = iconButton()
        // Icon align 0 with a start padding of 8 places the icon at x 8 in the test's
        // left-to-right layout.
        button.setIconAlign(0)
        button.setSize(100f, 40f)
        button.setPaddingStart(8f)
        button.validate()
        assertEquals(8f, icon.x)
    }

    @Test
    fun theIconSetsTheHeightWhenOnlyTheWidthIsExplicit() {
        val (button, _) = iconButton()
        // The icon is 20 wide and 30 tall, so a height of 30 can come only from the icon.
        button.setWidth(100f)
        button.validate()
        assertEquals(30f, button.height)
    }

    @Test
    fun anIconColourReachesTheIcon() {
        val (button, icon) = iconButton()
        button.setSize(100f, 40f)
        button.validate()
        button.setIconColor(0xff0000)
        button.validate()
        assertEquals(0xff0000, icon.parent!!.color)
    }

    /** A button on the stage with a 20x30 icon. */
    private fun iconButton(): Pair<Button2, TextureSprite> {
        val renderer = styledRenderer()
        // This is a 20x30 texture with 4 bytes per pixel, all zero, wrapped in a sprite.
        val icon = TextureSprite(RenderTextureDrawer(MpTexture(renderer.textureManager, 20, 30, 4, ByteArray(20 * 30 * 4), 0)))
        val button = Button2()
        button.setIcon(icon)
        renderer.stage.addChild(button)
        return button to icon
    }

    private fun styledRenderer(): HeadlessRenderer {
        AppContext.application = RuntimeEnvironment.getApplication()
        val renderer = headlessRenderer()
        // defineStyles adds nothing here, so the button is measured only from what each test sets.
        renderer.stage.uiManager.applyStyles(object : SkinStyles() {
            override fun defineStyles() {
            }
        })
        return renderer
    }

    /**
     * Builds a MotionEvent with down and event times of 0 and no meta state, then wraps it with a
     * time of 0.
     */
    private fun touch(action: Int, x: Float, y: Float) =
        TimedMotionEvent(MotionEvent.obtain(0, 0, action, x, y, 0), 0)
}
