/*
 * Runs UiControl subclasses on a headless renderer's stage with empty styles, pumping the
 * renderer's thread controller by hand. That way the test decides when queued validation and fades
 * run. Panel counts its layouts, which shows when and how often a validation pass happens.
 */
package app.ui

import stubs.gl.headlessRenderer
import android.app.Application
import app.common.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.Stage
import stubs.gl.HeadlessRenderer

/**
 * Controls on a stage: invalidations validated together in one pass on the stage's thread, the
 * fade that hides a control at alpha 0, and the focus handed back when the focused control leaves.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UiControlTest {
    private lateinit var renderer: HeadlessRenderer
    private lateinit var stage: Stage

    private class Panel : UiControl() {
        var layouts = 0

        override fun doLayout() {
            layouts++
        }
    }

    @Before
    fun setUp() {
        AppContext.init("yo.app", RuntimeEnvironment.getApplication())
        renderer = headlessRenderer()
        stage = renderer.stage
        stage.uiManager.applyStyles(object : SkinStyles() {
            override fun defineStyles() {
            }
        })
    }

    /**
     * Processes queued callbacks up to 200 times with 5 ms sleeps between them, and returns as
     * soon as the condition holds. It never fails by itself, so the asserts after it catch a
     * timeout.
     */
    private fun runFrames(until: () -> Boolean) {
        for (i in 0 until 200) {
            renderer.threadController.processCallbacks()
            if (until()) return
            Thread.sleep(5)
        }
    }

    @Test
    fun invalidationsAreValidatedTogetherOnTheStageThread() {
        val panel = Panel()
        stage.addChild(panel)
        panel.setSize(120f, 40f)
        panel.setMinWidth(200f)
        panel.invalidateLayout()
        // Setting the size and the minimum and invalidating only queue work; nothing is laid out
        // until the stage thread's callbacks run.
        assertEquals(0, panel.layouts)

        renderer.threadController.processCallbacks()
        assertEquals(1, panel.layouts)
        // The explicit size wins over the minimum.
        assertEquals(120f, panel.width, 0f)
        assertEquals(40f, panel.height, 0f)

        // The first pass cleared the invalid state, so a second pass lays out nothing.
        renderer.threadController.processCallbacks()
        assertEquals(1, panel.layouts)
    }

    @Test
    fun fadeToZeroHidesTheControlAndFadeInShowsItAgain() {
        val panel = Panel()
        stage.addChild(panel)
        panel.setTransitionDuration(48)

        panel.fadeTo(0f)
        // A fade to zero leaves the control visible until its alpha reaches 0, and only then hides
        // it.
        assertTrue(panel.isVisible())
        runFrames { !panel.isVisible() }
        assertFalse(panel.isVisible())
        assertEquals(0f, panel.alpha, 0f)

        panel.fadeTo(1f)
        // A fade in shows the control at once, before its alpha has risen.
        assertTrue(panel.isVisible())
        runFrames { panel.alpha == 1f }
        assertEquals(1f, panel.alpha, 0f)
        assertTrue(panel.isVisible())
    }

    @Test
    fun focusGoesBackToTheEarlierControlWhenTheFocusedOneLeaves() {
        val first = Panel()
        val second = Panel()
        first.setFocusRequested(true)
        second.setFocusRequested(true)
        stage.addChild(first)
        stage.addChild(second)
        val focusManager = stage.uiManager.focusManager
        // Both controls asked for focus, and the one added last holds it.
        assertSame(second, focusManager.getFocusedControl())
        assertFalse(first.hasFocus())

        stage.removeChild(second)
        // Removing the focused control hands focus back to the earlier one that asked for it.
        assertSame(first, focusManager.getFocusedControl())
        assertTrue(first.hasFocus())
    }
}
