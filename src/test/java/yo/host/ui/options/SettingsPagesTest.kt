/*
 * Walks from SettingsActivity into two of its pages: open waits for the preference fragment,
 * clicks the preference with the given key and returns the intent that click started, and that
 * intent then builds the page's own activity. The About check reaches the WebView's JavaScript
 * interface registered as "javaApi" and calls it as the page's script would.
 */
package yo.host.ui.options

import android.webkit.WebView
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServerRule
import yo.app.R
import yo.host.HostStart

/**
 * The settings screen's Advanced page shows its own title, and the About page's script reads the app's version.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {
    @get:Rule
    val rule = StandInServerRule()

    private fun open(settings: SettingsActivity, key: String): android.content.Intent {
        // The preference fragment is attached after setup, so findPreference would find nothing
        // before this wait.
        HostStart.waitFor { settings.supportFragmentManager.findFragmentById(android.R.id.content) is PreferenceFragmentCompat }
        (settings.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat)
            .findPreference<Preference>(key)!!.performClick()
        // nextStartedActivity takes the intent off Robolectric's queue, so each call sees the next
        // page opened.
        return shadowOf(settings).nextStartedActivity
    }

    @Test
    fun advancedShowsItsTitleAndAboutTheVersion() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val advanced = Robolectric.buildActivity(AdvancedActivity::class.java, open(settings, "advanced")).setup().get()
        HostStart.waitFor { advanced.supportFragmentManager.findFragmentById(android.R.id.content) is PreferenceFragmentCompat }
        assertEquals("Advanced", advanced.title)

        val about = Robolectric.buildActivity(AboutActivity::class.java, open(settings, "about")).setup().get()
        val page = shadowOf(about.findViewById<WebView>(R.id.web_content)).getJavascriptInterface("javaApi") as AboutActivity.JavascriptBridge
        assertEquals("Version 1.0", page.getBuildVersion())
    }
}
