package yo.daydream

import android.app.Activity
import android.view.Window
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import stubs.server.StandInServerRule
import yo.host.HostStart
import yo.lib.mp.model.YoModel

/**
 * The daydream as the system runs it: the dream service's window shows the app's landscape window, which opens the
 * home's landscape, until the dream ends.
 */
@RunWith(RobolectricTestRunner::class)
class DaydreamHostTest {
    @get:Rule
    val rule = StandInServerRule()

    /**
     * What the system's dream activity does (Robolectric has no dream manager): its window becomes the dream's, and
     * once the window is shown the dream starts.
     */
    private fun show(service: YoDreamService) {
        val activity = Robolectric.buildActivity(Activity::class.java).create().start().resume()
        ReflectionHelpers.setField(service, "mDispatchAfterOnAttachedToWindow", Runnable { service.onDreamingStarted() })
        ReflectionHelpers.callInstanceMethod<Any>(service, "onWindowCreated", ClassParameter.from(Window::class.java, activity.get().window))
        activity.visible()
    }

    @Test
    fun theDreamShowsTheHomeLandscapeUntilItEnds() {
        val host = HostStart.loadHost()
        HostStart.homeInLondon(host)
        val service = Robolectric.buildService(YoDreamService::class.java).create().get()
        show(service)
        val win = checkNotNull(service.view)
        val shown = { runCatching { win.landscapeView.screen.landscapeNest.getLandscape() }.getOrNull()?.takeIf { it.isAttached } }
        HostStart.waitFor(20000) { shown() != null }
        assertEquals(YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home"), shown()?.info?.id)
        // the end: the system stops the dream, detaches its window and destroys the service
        service.onDreamingStopped()
        service.window.windowManager.removeViewImmediate(service.window.decorView)
        service.onDestroy()
        assertNull(service.view)
    }
}
