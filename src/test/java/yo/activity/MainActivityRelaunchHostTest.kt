package yo.activity

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

/**
 * A second copy of the main screen, opened inside a task it is not the root of (not for an alarm), finishes and opens
 * the main screen again as the root of a new task.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class MainActivityRelaunchHostTest {
    @Test
    fun aSecondCopyRelaunchesAsTheRootOfANewTask() {
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        shadowOf(controller.get()).setIsTaskRoot(false)
        val activity = controller.create().get()
        assertTrue(activity.isFinishing)
        val relaunch = shadowOf(activity).nextStartedActivity
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        assertEquals(MainActivity::class.java.name, relaunch.component?.className)
        assertEquals(flags, relaunch.flags and flags)
    }
}
