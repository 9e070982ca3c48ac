/*
 * Lays out sized, unskinned UiControl boxes in a DebugContainer, once with a vertical DebugLayout
 * and once with a HorizontalLayout. It then checks the resulting positions and container sizes.
 * The styles define nothing, so no control gets a skin.
 */
package layout

import stubs.gl.headlessRenderer
import android.app.Application
import app.common.AppContext
import app.ui.SkinStyles
import app.ui.UiControl
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ui.scroll.DebugContainer

/**
 * A container stacks its children with the layout's gap inside its padding, centres them across,
 * and takes the size of what it holds; a horizontal layout in RTL order puts the last child first.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DebugLayoutTest {

    /**
     * A bare control with a fixed size.
     */
    private fun box(w: Float, h: Float) = UiControl().apply { setSize(w, h) }

    @Test
    fun containerStacksItsChildrenWithGapPaddingAndAlign() {
        AppContext.init("yo.app", RuntimeEnvironment.getApplication())
        val renderer = headlessRenderer()
        val stage = renderer.stage
        val styles = object : SkinStyles() {
            override fun defineStyles() {}
        }
        styles.clear()
        stage.uiManager.applyStyles(styles)
        // Adds the children, puts the container on the stage and processes pending callbacks, so
        // layout has run before positions are read.
        fun show(container: DebugContainer, vararg children: UiControl) = container.also { c ->
            children.forEach { c.addChild(it) }
            stage.addChild(c)
            renderer.threadController.processCallbacks()
        }

        val layout = DebugLayout()
        layout.setGap(5f)
        layout.setPadding(10f)
        layout.setAlign(2)
        val wide = box(100f, 20f)
        val narrow = box(40f, 30f)
        val column = show(DebugContainer(layout), wide, narrow)

        // Padding puts the first box at (10, 10). The narrow box sits 10 + 20 + 5 = 35 down,
        // centred against the wide one at 10 + (100 - 40) / 2 = 40.
        assertEquals(10f, wide.x, 0f)
        assertEquals(10f, wide.y, 0f)
        assertEquals(40f, narrow.x, 0f)
        assertEquals(35f, narrow.y, 0f)
        // The width is 10 + 100 + 10 = 120 and the height is 10 + 20 + 5 + 30 + 10 = 75.
        assertEquals(120f, column.getWidth(), 0f)
        assertEquals(75f, column.getHeight(), 0f)

        val row = HorizontalLayout()
        row.setGap(4f)
        // Direction 2 gives the reversed order that the assertions below expect.
        row.setDirection(2)
        val first = box(10f, 10f)
        val second = box(20f, 10f)
        val line = show(DebugContainer(row), first, second)

        // This row has no padding: second starts at 0, first follows at 20 + 4 = 24, and the row
        // is 20 + 4 + 10 = 34 wide.
        assertEquals(0f, second.x, 0f)
        assertEquals(24f, first.x, 0f)
        assertEquals(34f, line.getWidth(), 0f)
    }
}
