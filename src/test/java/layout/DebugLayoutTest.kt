package layout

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
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import stubs.gl.HeadlessRenderer
import ui.scroll.DebugContainer

/**
 * A container stacks its children with the layout's gap inside its padding, centres them across,
 * and takes the size of what it holds; a horizontal layout in RTL order puts the last child first.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DebugLayoutTest {

    private fun box(w: Float, h: Float) = UiControl().apply { setSize(w, h) }

    @Test
    fun containerStacksItsChildrenWithGapPaddingAndAlign() {
        AppContext.init("yo.app", RuntimeEnvironment.getApplication())
        val renderer = HeadlessRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer): Stage = Stage(renderer)
        })
        renderer.create(800, 600)
        val stage = renderer.stage
        val styles = object : SkinStyles() {
            override fun defineStyles() {}
        }
        styles.clear()
        stage.uiManager.applyStyles(styles)

        val layout = DebugLayout()
        layout.setGap(5f)
        layout.setPadding(10f)
        layout.setAlign(2)
        val column = DebugContainer(layout)
        val wide = box(100f, 20f)
        val narrow = box(40f, 30f)
        column.addChild(wide)
        column.addChild(narrow)
        stage.addChild(column)
        renderer.threadController.processCallbacks()

        assertEquals(10f, wide.x, 0f)
        assertEquals(10f, wide.y, 0f)
        assertEquals(40f, narrow.x, 0f)
        assertEquals(35f, narrow.y, 0f)
        assertEquals(120f, column.getWidth(), 0f)
        assertEquals(75f, column.getHeight(), 0f)

        val row = HorizontalLayout()
        row.setGap(4f)
        row.setDirection(2)
        val line = DebugContainer(row)
        val first = box(10f, 10f)
        val second = box(20f, 10f)
        line.addChild(first)
        line.addChild(second)
        stage.addChild(line)
        renderer.threadController.processCallbacks()

        assertEquals(0f, second.x, 0f)
        assertEquals(24f, first.x, 0f)
        assertEquals(34f, line.getWidth(), 0f)
    }
}
