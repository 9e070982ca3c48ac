package yo.widget

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.host.service.OngoingNotificationService

/**
 * The phone's start: the boot broadcast brings the status-bar temperature back, before the app's model has loaded.
 */
@RunWith(RobolectricTestRunner::class)
class BootReceiverHostTest {
    @Test
    fun theBootRestartsTheOngoingNotificationOnce() {
        val context = RuntimeEnvironment.getApplication()
        val started = { shadowOf(context).nextStartedService }
        // another action is ignored
        BootReceiver().onReceive(context, Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        assertNull(started())
        BootReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(OngoingNotificationService::class.java.name, started()?.component?.className)
        // a second boot broadcast finds it running
        BootReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(started())
    }
}
