/*
 * Builds the debug menu over fresh options and checks that flipping its debug_panel toggle writes
 * DebugOptions.isPanelVisible, and that dispose leaves the menu with no nodes.
 */
package debugmenu

import app.common.AppContext
import app.model.Toggle
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.Options

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DebugMenuTest {
    @Before
    fun setUp() {
        AppContext.init("test", RuntimeEnvironment.getApplication())
        // Fresh options with modifications enabled are installed before each test, ahead of the
        // menu being built.
        YoModel.options = Options().also { it.enableModifications() }
    }

    @Test
    fun toggleInTheMenuChangesTheDebugOption() {
        // Starting from false makes the write to true observable.
        DebugOptions.isPanelVisible = false
        val menu = DebugMenu()
        menu.buildMenu()
        val toggle = menu.getNodeById("debug_panel") as Toggle
        // The toggle starts from the option's false value.
        assertFalse(toggle.checkedChanged.value)

        // Setting the toggle's value is the only step; the option is expected to follow with no
        // further call.
        toggle.checkedChanged.value = true

        assertTrue(DebugOptions.isPanelVisible)
        menu.dispose()
        assertTrue(menu.nodes.isEmpty())
    }
}
