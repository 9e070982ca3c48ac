package galnorel

import stubs.gl.headlessRenderer
import android.app.Application
import app.common.AppContext
import app.ui.SkinStyles
import app.ui.UiControl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.ColorQuad

/**
 * A tile styled by its tile id shows its skin behind its content, as large as the tile; a
 * separator shows its default skin even while it holds the focus.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DayTileSeparatorTest {

    @Test
    fun separatorShowsTheSkinItsStyleGivesAtTheTilesSize() {
        AppContext.init("yo.app", RuntimeEnvironment.getApplication())
        val renderer = headlessRenderer()
        val stage = renderer.stage
        val skin = ColorQuad()
        val focusedSkin = ColorQuad()
        val styles = object : SkinStyles() {
            override fun defineStyles() {
                registerHandler(object : ControlHandler() {
                    override fun handle(control: UiControl) {
                        val separator = control as DayTileSeparator
                        separator.skin = skin
                        separator.setFocusedSkin(focusedSkin)
                    }
                }, "DayTileSeparator")
            }
        }
        styles.clear()
        stage.uiManager.applyStyles(styles)

        val tile = DayTileSeparator()
        stage.addChild(tile)
        tile.setSize(30f, 50f)
        renderer.threadController.processCallbacks()

        assertSame(skin, tile.getChildAt(0))
        assertEquals(30f, skin.width, 0f)
        assertEquals(50f, skin.height, 0f)

        // A separator keeps its default skin under the focus, and the skin follows the tile's size.
        tile.setFocusEnabled(true)
        tile.setSize(40f, 50f)
        renderer.threadController.processCallbacks()
        assertSame(skin, tile.getChildAt(0))
        assertEquals(1, tile.children.size)
        assertEquals(40f, skin.width, 0f)
    }
}
