package yo.activity

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowAlertDialog
import java.util.concurrent.CountDownLatch

/**
 * The screenshot share cancelled from its progress dialog while the screenshot is made: the next share opens its
 * options again.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
class MainScreenShareTest : ServerStart() {
    @Test
    fun aShareCancelledDuringItsScreenshotLeavesTheNextShareOpen() {
        val fragment = startMainScreen(server)
        val share = fragment.shareController
        // the window's thread waits, so the screenshot is still being made when the dialog is cancelled
        val gate = CountDownLatch(1)
        fragment.win.glThreadController.post { gate.await() }
        share.startLocationScreenshot()
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        shadowOf(Looper.getMainLooper()).idle()
        gate.countDown()
        share.share()
        assertEquals("Share", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
    }
}
