/*
 * Adds TestFragment to a FragmentActivity's content container and recreates the activity through
 * Robolectric's controller. It then checks that the new activity's fragment manager holds a
 * TestFragment in the same container.
 */
package app.ui.testfragment

import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The test fragment outlives its activity's recreation, as on a rotation. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TestFragmentTest {
    @Test
    fun theFragmentComesBackWhenItsActivityIsRecreated() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        // commitNow adds the fragment at once, so it is in place before recreate() runs.
        controller.get().supportFragmentManager.beginTransaction()
            .add(android.R.id.content, TestFragment { }).commitNow()
        controller.recreate()
        assertTrue(controller.get().supportFragmentManager.findFragmentById(android.R.id.content) is TestFragment)
    }
}
