/*
 * Main settings screen. The fragment is built from R.xml.settings, with its menu model taken from
 * ViewModelProvider as MainSettingsScreen. A click on a preference either opens a child settings
 * screen or ends this activity with a result code for its caller. onActivityResult passes on
 * chosen results from the advanced, wallpaper and weather screens in the same way. The "sound"
 * counter item is tied to a SoundPreference, so volume changes write straight into the model.
 */
package yo.host.ui.options

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.preference.Preference
import app.activity.BaseHostActivity
import app.common.DebugFlags
import app.host.YoHost
import app.model.Counter
import app.model.Item
import debugmenu.MainSettingsScreen
import debugmenu.SettingsMenu
import android.net.Uri
import app.menu.IntentFactory
import yo.app.R
import yo.host.ui.alarm.AlarmListActivity
import yo.wallpaper.WallpaperSettingsActivityForApp

class SettingsActivity : BaseHostActivity<Fragment>(YoHost.instance.launchListener, android.R.id.content) {

    override fun initContent(savedInstanceState: Bundle?) {
        // While this screen is shown, the hardware volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC)
    }

    override fun createFragment(savedInstanceState: Bundle?): Fragment {
        return SettingsFragment()
    }

    class SettingsFragment : settings.SettingsFragment(R.xml.settings) {
        override fun createModel(): SettingsMenu {
            // Scoped to the fragment, so the same model instance comes back after configuration
            // changes.
            return ViewModelProvider(this).get(MainSettingsScreen::class.java)
        }

        /**
         * Stores the new volume in the counter's value holder; the cast expects the change value
         * to be an Int.
         */
        private fun setSoundVolume(item: Item, preference: Preference, o: Any?): Boolean {
            val f = (item as Counter).value
            f.value = o as Int
            return true
        }

        /**
         * Only the Counter whose id is "sound" gets extras: it shows the saved volume and sends
         * changes to setSoundVolume.
         */
        override fun bindItemExtras(pref: Preference, item: Item) {
            if (item is Counter && "sound" == item.id) {
                val preference: SoundPreference = pref as SoundPreference
                preference.setSavedVolume(item.value.value)
                preference.setOnPreferenceChangeListener { p, o -> setSoundVolume(item, p, o) }
            }
        }

        /**
         * Keys are checked in two groups; any key not matched in either returns false, which
         * leaves the click unhandled.
         */
        override fun onPreferenceClick(preference: Preference): Boolean {
            val key = preference.key
            val activity: Activity = requireActivity()

            // result codes tell the calling activity what to do next
            when (key) {
                "subscriptions" -> {
                    // Opens the full-version offer screen with EVENT_ID_OPEN_SUBSCRIPTIONS.
                    startActivity(IntentFactory.createFullVersionOfferIntent(activity, EVENT_ID_OPEN_SUBSCRIPTIONS, false, false))
                    return true
                }
                "subscription_settings" -> {
                    // Opens the store's subscription management view for this app's package.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?package=" + activity.packageName)))
                    return true
                }
                "get_full_version" -> {
                    // Instead of acting here, these keys end the screen with a result code and
                    // leave the work to the calling activity.
                    activity.setResult(1)
                    activity.finish()
                    return true
                }
                "download_new_version" -> {
                    activity.setResult(9)
                    activity.finish()
                    return true
                }
            }

            when (key) {
                "units" -> {
                    val intent = Intent(activity, UnitsSettingsActivity::class.java)
                    // CLEAR_TOP reuses an existing instance of the target screen from the task
                    // instead of stacking a second copy.
                    intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    return true
                }
                "widgets" -> {
                    startActivity(Intent(activity, WidgetSettingsActivity::class.java))
                    return true
                }
                "wallpaper" -> {
                    val intent = Intent(activity, WallpaperSettingsActivityForApp::class.java)
                    // The "inApp" extra is passed to the wallpaper settings screen.
                    intent.putExtra("inApp", true)
                    intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    // Started for a result, so onActivityResult can pass result 7 on to the
                    // caller.
                    startActivityForResult(intent, ACTIVITY_CODE_WALLPAPER)
                    return true
                }
                "alarm_clock" -> {
                    AlarmListActivity.launch(activity)
                    return true
                }
                "notification" -> {
                    val intent = Intent(activity, NotificationSettingsActivity::class.java)
                    intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    return true
                }
                "weather" -> {
                    val intent = Intent(activity, WeatherSettingsActivity::class.java)
                    intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    // Result 1 from the weather screen is passed on as 11.
                    startActivityForResult(intent, ACTIVITY_CODE_WEATHER_PROVIDER)
                    return true
                }
                "advanced" -> {
                    val intent = Intent(activity, AdvancedActivity::class.java)
                    intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    // Results 5 and 8 from the advanced screen are passed on unchanged.
                    startActivityForResult(intent, ACTIVITY_CODE_ADVANCED)
                    return true
                }
                "rate" -> {
                    // Like the purchase keys above, "rate" is handed back to the caller as a
                    // result code.
                    activity.setResult(10)
                    activity.finish()
                    return true
                }
                "about" -> {
                    val intent = Intent(activity, AboutActivity::class.java)
                    intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    return true
                }
                "debug" -> {
                    val intent = Intent(activity, DebugSettingsActivity::class.java)
                    intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    return true
                }
                else -> return false
            }
        }

        /**
         * Ignores every result until the host activity reports isAsyncReady. After that, a
         * matching result finishes the host with a result code for its own caller. For example,
         * advanced returning 8 finishes with 8, and the weather screen returning 1 finishes with
         * 11. Every other code, or request code, leaves the screen open.
         */
        override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
            val hostActivity: BaseHostActivity<*> = requireActivity() as BaseHostActivity<*>
            if (!hostActivity.isAsyncReady) {
                return
            }
            // pass selected results of the child screens on to the calling activity
            when (requestCode) {
                ACTIVITY_CODE_ADVANCED -> if (resultCode == 5
                    || resultCode == 8
                ) {
                    hostActivity.setResult(resultCode)
                    hostActivity.finish()
                }
                ACTIVITY_CODE_WALLPAPER -> if (resultCode == 7) {
                    hostActivity.setResult(resultCode)
                    hostActivity.finish()
                }
                ACTIVITY_CODE_WEATHER_PROVIDER -> if (resultCode == 1) {
                    hostActivity.setResult(11)
                    hostActivity.finish()
                }
            }
        }
    }

    companion object {
        /**
         * Request codes for startActivityForResult; onActivityResult matches against them.
         */
        private const val ACTIVITY_CODE_ADVANCED = 1
        private const val ACTIVITY_CODE_WALLPAPER = 3
        private const val ACTIVITY_CODE_WEATHER_PROVIDER = 4

        /**
         * Event id passed to the full-version offer intent when it is opened from "subscriptions".
         */
        private const val EVENT_ID_OPEN_SUBSCRIPTIONS = 0

        private val debugEnabled2 = DebugFlags.isEnabled
    }
}
