package app.ui

import stubs.gl.headlessRenderer
import android.app.Application
import android.view.MotionEvent
import app.common.AppContext
import input.TimedMotionEvent
import org.junit.Assert.assertEquals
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
        AppContext.application = RuntimeEnvironment.getApplication()
        val renderer = headlessRenderer()
        val stage = renderer.stage
        stage.uiManager.applyStyles(object : SkinStyles() {
            override fun defineStyles() {
            }
        })
        val button = Button2()
        val up = AlphaSkin()
        button.setUpSkin(up)
        button.setSize(100f, 40f)
        stage.addChild(button)
        button.validate()
        var presses = 0
        button.onPress.addListener(EventListener<Event> { presses++ })

        stage.dispatchTouch(touch(MotionEvent.ACTION_DOWN, 50f, 20f), 0)
        assertEquals(Button2.STATE_DOWN, button.getState())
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

    private fun touch(action: Int, x: Float, y: Float) =
        TimedMotionEvent(MotionEvent.obtain(0, 0, action, x, y, 0), 0)
}
