/*
 * The test needs AppContext, an activity with MainTheme applied before setup, and a host fragment
 * committed at once. It then shows the dialog with a positive trialDaysLeft, clicks its Try button
 * and lets the main looper run.
 */
package app.dialogs

import android.os.Looper
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.common.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.app.R

/** The upsell dialog: while a trial runs, its Try button opens the feature and closes the dialog. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PaidFeatureDialogTest {
    @Test
    fun tryDuringTrialOpensTheFeature() {
        // AppContext must hold the application before the dialog is built.
        AppContext.application = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(FragmentActivity::class.java)
        // The theme is set before setup() runs onCreate, so views inflated later use MainTheme.
        controller.get().setTheme(R.style.MainTheme)
        val activity = controller.setup().get()
        val fragment = Fragment()
        activity.supportFragmentManager.beginTransaction().add(fragment, "f").commitNow()

        val paid = PaidFeatureDialog(fragment, "Title", "Summary", 1)
        // Three days left puts the dialog in its running-trial state.
        paid.trialDaysLeft = 3
        var opened = 0
        paid.show { opened++ }
        paid.dialog.findViewById<Button>(R.id.try_button).performClick()
        // Idling the main looper runs work posted by the click before the assertions.
        shadowOf(Looper.getMainLooper()).idle()

        // The callback runs exactly once per click.
        assertEquals(1, opened)
        assertFalse(paid.dialog.isShowing)
    }
}
