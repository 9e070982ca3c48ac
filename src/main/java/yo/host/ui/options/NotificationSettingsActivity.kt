/*
 * Shows the notification options screen and keeps its switches in step with FeatureFlags. On every
 * start, loadSettings copies the flags into the preferences. Every click or theme change, and
 * every pause, runs saveSettings, which writes the flags back and then applies YoModel.options.
 * refreshAlertState shows or hides the warning rows and enables or disables the dependent
 * switches, based on whether notifications as a whole and each mapped system channel are enabled;
 * it runs after loading and after a permission result. On Android 13 and later the warning button
 * asks for POST_NOTIFICATIONS through PermissionUiController, and the answer comes back through
 * onRequestPermissionsResult into permissionCallback.
 */
package yo.host.ui.options

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import app.activity.BaseHostActivity
import app.common.Log2
import app.dialogs.NotificationPermissionDialog
import app.host.YoHost
import app.menu.PermissionCallback
import app.display.DisplayUtils2
import app.locale.Localizer
import permission.ui.PermissionUiController
import settings.BaseSettingsFragment
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.wallpaper2.FeatureFlags
import java.util.HashMap

/**
 * Hosts NotificationSettingsFragment and passes android.R.id.content and the host's launch
 * listener to BaseHostActivity.
 */
class NotificationSettingsActivity : BaseHostActivity<Fragment>(YoHost.instance.launchListener, android.R.id.content) {
    override fun initContent(savedInstanceState: Bundle?) {}
    /**
     * Builds a fresh fragment each time it is called; the fragment reads all its state from
     * FeatureFlags and the system, so nothing has to be carried over.
     */
    override fun createFragment(savedInstanceState: Bundle?): Fragment {
        return NotificationSettingsFragment()
    }

    class NotificationSettingsFragment : BaseSettingsFragment() {
        /**
         * Read once, when the fragment is created; onLoadSettings uses it to show the "view" and
         * "theme" entries only below Android 10.
         */
        private val isBeforeAndroid10 = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

        // system alert channel -> preference key that depends on it
        private val alertKeys: Map<String, String> = HashMap<String, String>().apply {
            put("landscapes", "enable_landscape_notification")
            put("temperature_notification", "temperature_leap")
            put("warnings", "umbrella")
            put("prima", "show")
        }

        /**
         * Keeps the callbacks of pending permission requests; onDestroy resets it.
         */
        private val permissionHelper = PermissionUiController(this)
        private val permissionCallback = object : PermissionCallback {
            override fun onPermissionResult(grantResults: IntArray) {
                // Only the first result is read, as exactly one permission is requested; an empty
                // result array (an interrupted request) changes nothing.
                val resultCode = grantResults.firstOrNull() ?: return
                Log2.log("onPostNotificationPermissionCallback(), resultCode=$resultCode")

                // The screen is refreshed and the notification service told of the change before
                // any dialog opens, so the rows behind the dialog already show the new state.
                refreshAlertState()
                YoHost.instance.notificationService?.onPermissionChanged()
                // Only a refusal opens the dialog; a grant just leaves the refreshed screen in
                // place.
                if (resultCode == PackageManager.PERMISSION_DENIED) {
                    showNotificationDialog()
                }
            }
        }

        /**
         * Copies each switch into its FeatureFlags field. Only "show" must exist (the !! throws
         * otherwise). The others use ?. because a preference can be missing:
         * "show_temperature_in_status_bar" is removed on Android 8.0 and later, and its flag then
         * keeps its old value.
         */
        private fun saveSettings() {
            val show: SwitchPreferenceCompat = findPreference<SwitchPreferenceCompat>("show")!!
            FeatureFlags.isShowNotification = show.isChecked()
            // The notification service refreshes as soon as "show" is stored, before the other
            // flags below are written.
            YoHost.instance.notificationService?.refresh()

            findPreference<SwitchPreferenceCompat>(SHOW_ON_LOCK_SCREEN_KEY)?.let {
                FeatureFlags.isShowOnLockScreen = it.isChecked()
            }

            findPreference<SwitchPreferenceCompat>("umbrella")?.let {
                FeatureFlags.umbrella.isEnabled = it.isChecked()
            }

            findPreference<SwitchPreferenceCompat>("temperature_leap")?.let {
                FeatureFlags.temperatureLeap.isEnabled = it.isChecked()
            }

            findPreference<SwitchPreferenceCompat>("show_temperature_in_status_bar")?.let {
                FeatureFlags.temperatureInStatusBar.isEnabled = it.isChecked()
            }

            findPreference<SwitchPreferenceCompat>("show_forecast")?.let {
                FeatureFlags.isShowForecast = it.isChecked()
            }

            findPreference<SwitchPreferenceCompat>("enable_landscape_notification")?.let {
                FeatureFlags.isLandscapeNotification = it.isChecked()
            }

            val listPreference = findPreference<ListPreference>("theme")
            // A list with no selected value leaves FeatureFlags.theme as it was rather than
            // writing null.
            if (listPreference != null && listPreference.value != null) {
                FeatureFlags.theme = listPreference.value
            }

            // Runs once, after every flag is set, so the options are applied as one batch.
            YoModel.options.apply()
        }

        /**
         * When notifications are off, every gated preference and sub-option is disabled and only
         * the global warning is shown. When they are on, each channel is checked and its own
         * warning row and gated switch are set. Called from onLoadSettings, onStart and the
         * permission callback; it needs an attached activity (requireActivity throws otherwise).
         */
        private fun refreshAlertState() {
            val activity = requireActivity()
            val enabled = DisplayUtils2.areNotificationsEnabled(activity)
            findPreference<AlertPreference>("notifications_disabled")!!.apply {
                setVisible(!enabled)
                if (!enabled) {
                    titleText = Localizer.translate("Notifications disabled")
                    buttonText = Localizer.format("Open {0}", Localizer.translate("Notification Settings"))
                    // On Android 13 and later the button label is replaced, because the button
                    // asks for the runtime permission instead of opening system settings.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        buttonText = Localizer.translate("Enable notifications")
                    }
                    // The click is decided when the button is pressed, on the same version check
                    // as the label.
                    onButtonClick = {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            permissionHelper.requestPermissionsWithCallback(
                                REQUEST_CODE_POST_NOTIFICATION_PERMISSION,
                                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                                permissionCallback
                            )
                        } else {
                            DisplayUtils2.openNotificationSettings(requireActivity())
                        }
                    }
                }
            }

            // Disabled here for the case where notifications are off; when they are on, the
            // channel loop below sets each one again.
            for (key in alertKeys.values) {
                findPreference<Preference>(key)!!.setEnabled(enabled)
            }

            setSubOptionsEnabled(enabled)

            // With notifications off the per-channel warning rows are not touched and keep
            // whatever visibility they had; loadSettings hides them at the start of each onStart.
            if (!enabled) {
                return
            }

            for (key in alertKeys.keys) {
                val isAlertEnabled = DisplayUtils2.isNotificationChannelEnabled(requireActivity(), key)
                // Cannot be null in practice, because the key comes from the same map.
                val prefKey: String = alertKeys[key] ?: error("Required value was null.")

                findPreference<AlertPreference>("alert_$prefKey")!!.apply {
                    setVisible(!isAlertEnabled)
                    if (!isAlertEnabled) onButtonClick = { DisplayUtils2.openNotificationSettings(requireActivity()) }
                }

                findPreference<Preference>(prefKey)!!.setEnabled(isAlertEnabled)
                // "show" is gated by the "prima" channel, so its sub-options follow that channel.
                // This can override the call above: if notifications are on but "prima" is off,
                // the sub-options end up disabled.
                if (prefKey == "show") {
                    setSubOptionsEnabled(isAlertEnabled)
                }
            }
        }

        /**
         * Results for request codes the helper did not register stop after super; registered ones
         * go on to permissionCallback.
         */
        override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
        ) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            if (!permissionHelper.hasCallback(requestCode)) return
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }

        /**
         * Inflates the XML, runs a first alert refresh, then sets the localized titles and
         * summaries. Checked states and listeners are set later, in loadSettings, on every start.
         */
        override fun onLoadSettings(savedInstanceState: Bundle?) {
            addPreferencesFromResource(R.xml.notification_settings)
            refreshAlertState()

            val screen: PreferenceScreen = findPreference<PreferenceScreen>("root")!!

            val show: Preference = findPreference<Preference>("show")!!.apply {
                title = Localizer.translate("Ongoing notification")
                // On Android 8.0 and later the ongoing notification carries the status-bar
                // temperature, so its summary says so; the separate switch is removed below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) summary =
                    Localizer.translate("Temperature in Status Bar")
            }

            findPreference<Preference>("show_forecast")!!.apply {
                title = Localizer.translate("Weather forecast")
                // On a free license the forecast switch stays visible but is labelled as a
                // full-version feature.
                if (YoModel.licenseManager.isFree) summary = Localizer.translate("Available in Full Version")
            }

            findPreference<Preference>(SHOW_ON_LOCK_SCREEN_KEY)!!.apply {
                title = Localizer.translate("Show on Lock Screen")
            }

            findPreference<Preference>("show_temperature_in_status_bar")!!.apply {
                title = Localizer.translate("Temperature in Status Bar")
                summary = Localizer.translate("Show temperature for \"Home\" location")
                // Once removed, later lookups of this key return null, which the ?. calls in
                // loadSettings, saveSettings and setSubOptionsEnabled allow for.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val group: PreferenceGroup = this.parent ?: error("Required value was null.")
                    group.removePreference(this)
                }
            }

            findPreference<Preference>("warnings")!!.let {
                it.title = Localizer.translate("Warnings")
            }

            findPreference<Preference>("umbrella")!!.let {
                val p: Preference = it
                p.title = Localizer.translate("Umbrella reminder")
                p.summary = Localizer.translate("Rain warning in the morning")
            }

            findPreference<Preference>("temperature_leap")!!.let {
                it.title = Localizer.translate("Sudden warming or cooling")
            }

            findPreference<Preference>("enable_landscape_notification")!!.let {
                it.title = Localizer.translate("New landscapes added")
            }

            findPreference<Preference>("view")!!.let {
                it.title = Localizer.translate("View")
                it.isVisible = isBeforeAndroid10
            }

            findPreference<ListPreference>("theme")!!.let {
                it.title = Localizer.translate("Theme")
                it.entries = themeEntries
                it.dialogTitle = Localizer.translate("Theme")
                // Only a default value for the preference; loadSettings then sets the current
                // value directly.
                it.setDefaultValue(FeatureFlags.theme)
                it.isVisible = isBeforeAndroid10
            }
        }

        /**
         * Hides every warning row first, so that the refreshAlertState run right after in onStart
         * re-shows only the rows that still apply. Then copies the flags into the switches and
         * registers this fragment as listener, so each toggle is saved at once.
         */
        private fun loadSettings() {
            findPreference<AlertPreference>("notifications_disabled")!!.apply {
                isVisible = false
            }

            for (key in alertKeys.values) {
                findPreference<AlertPreference>("alert_$key")!!.apply {
                    isVisible = false
                    titleText = Localizer.translate("Notification disabled")
                }
            }

            findPreference<SwitchPreferenceCompat>("show")!!.apply {
                isChecked = FeatureFlags.isShowNotification
                setOnPreferenceClickListener(this@NotificationSettingsFragment)
            }

            findPreference<SwitchPreferenceCompat>(SHOW_ON_LOCK_SCREEN_KEY)?.let {
                it.isChecked = FeatureFlags.isShowOnLockScreen
                it.setOnPreferenceClickListener(this)
            }

            findPreference<SwitchPreferenceCompat>("show_temperature_in_status_bar")?.let {
                it.isChecked = FeatureFlags.temperatureInStatusBar.isEnabled
                it.setOnPreferenceClickListener(this)
            }

            findPreference<SwitchPreferenceCompat>("show_forecast")?.let {
                it.isChecked = FeatureFlags.isShowForecast
                it.setOnPreferenceClickListener(this)
            }

            findPreference<SwitchPreferenceCompat>("umbrella")?.let {
                it.isChecked = FeatureFlags.umbrella.isEnabled
                it.setOnPreferenceClickListener(this)
            }

            findPreference<SwitchPreferenceCompat>("temperature_leap")?.let {
                it.isChecked = FeatureFlags.temperatureLeap.isEnabled
                it.setOnPreferenceClickListener(this)
            }

            findPreference<ListPreference>("theme")?.let {
                it.value = FeatureFlags.theme
                it.onPreferenceChangeListener = this
                // Shows the readable entry that matches the stored value as the summary.
                it.summary = it.entry
            }

            findPreference<SwitchPreferenceCompat>("enable_landscape_notification")?.let {
                it.isChecked = FeatureFlags.isLandscapeNotification
                it.setOnPreferenceClickListener(this)
            }
        }

        /**
         * Built anew on each read, so the labels come from Localizer at that moment. The three
         * labels are listed in a fixed order.
         */
        private val themeEntries: Array<CharSequence?>
            get() = arrayOf(
                Localizer.translate("Default"),
                Localizer.translate("Day"),
                Localizer.translate("Night")
            )

        /**
         * androidx calls this before it stores the new value, so the value is set here by hand;
         * otherwise saveSettings would read the old selection. Returning true lets the change go
         * ahead.
         */
        override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
            if (preference is ListPreference) {
                preference.setValue(newValue as String)
                preference.setSummary(preference.entry)
                saveSettings()
            }
            return true
        }

        /**
         * The click listener runs after the switch has toggled, so isChecked is already the new
         * state. Every click, on any switch, saves all settings.
         */
        override fun onPreferenceClick(preference: Preference): Boolean {
            if ("show".equals(preference.key, ignoreCase = true)) {
                val isChecked = (preference as SwitchPreferenceCompat).isChecked
                setSubOptionsEnabled(isChecked)
            }
            saveSettings()
            return true
        }

        /**
         * Used both for the global notification state and for the "show" switch; any preference
         * that is missing, such as the removed status-bar switch, is skipped.
         */
        private fun setSubOptionsEnabled(value: Boolean) {
            for (key in arrayOf<String>(SHOW_ON_LOCK_SCREEN_KEY, "show_forecast", "show_temperature_in_status_bar")) {
                findPreference<Preference>(key)?.let {
                    it.isEnabled = value
                }
            }
        }

        private fun showNotificationDialog() {
            NotificationPermissionDialog(requireActivity()).showNotificationDialog()
        }

        override fun onDestroy() {
            super.onDestroy()
            // Drops any callbacks still pending in the helper once the fragment is gone.
            permissionHelper.reset()
        }

        override fun onPause() {
            // Saved before super.onPause, so the flags are stored whenever the screen leaves the
            // foreground.
            saveSettings()
            super.onPause()
        }

        /**
         * Order matters: loadSettings hides the warning rows and fills the switches, then
         * refreshAlertState re-shows warnings and sets the enabled states on top of that.
         */
        override fun onStart() {
            super.onStart()
            requireActivity().setTitle(Localizer.translate("Notifications"))
            loadSettings()
            refreshAlertState()
        }

        companion object {
            private const val SHOW_ON_LOCK_SCREEN_KEY = "show_on_lock_screen"

            /**
             * The only request code this fragment uses; permissionCallback is registered under it.
             */
            private const val REQUEST_CODE_POST_NOTIFICATION_PERMISSION = 1
        }
    }
}
