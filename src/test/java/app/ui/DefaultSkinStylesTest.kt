/*
 * Loads the real atlas on a headless renderer and builds DefaultSkinStyles over the stage's UI
 * manager. It then checks that the style handler gives a Button2 the same smallFontStyle instance.
 */
package app.ui

import android.app.Application
import app.common.AppContext
import app.landscape.stage.AtlasLoadTask
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.gl.headlessRenderer
import stubs.gl.runTask

/** The default skin styles a button: its label takes the small font. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DefaultSkinStylesTest {
    @Test
    fun aButtonTakesTheSmallFont() {
        AppContext.init("test", RuntimeEnvironment.getApplication())
        val renderer = headlessRenderer()
        val atlas = AtlasLoadTask(renderer)
        renderer.runTask(atlas)
        // checkNotNull fails the test here if the load task left no atlas.
        renderer.stage.setAtlas(checkNotNull(atlas.atlas))
        val styles = DefaultSkinStyles(renderer.stage.uiManager)
        val button = Button2()
        styles.applyHandler(button)
        // assertSame compares identity, so an equal copy of the style would fail.
        assertSame(styles.smallFontStyle, button.fontStyle)
    }
}
