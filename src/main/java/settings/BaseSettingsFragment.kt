package settings

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.activity.BaseHostActivity
import yo.lib.mp.model.YoModel

/**
 * Base class for settings fragments.
 * Calls [onLoadSettings] on create unless the host activity is not ready yet.
 */
abstract class BaseSettingsFragment : PreferenceFragmentCompat(),
    Preference.OnPreferenceChangeListener,
    Preference.OnPreferenceClickListener {

    private var hostReady = false

    init {
        retainInstance = false
    }

    private fun isFullscreenHost(): Boolean {
        // A BaseHostActivity counts as ready only once isAsyncReady is true. Any other activity is
        // always treated as ready.
        if (activity is BaseHostActivity<*>) {
            val host = activity as BaseHostActivity<*>?
            return host != null && host.isAsyncReady
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the host is not ready, onLoadSettings is skipped in onCreate and nothing here loads
        // it later. SettingsFragment's onResume still calls rebuildItems, even though the
        // preference XML was never added.
        hostReady = isFullscreenHost()
        if (hostReady) {
            onLoadSettings(savedInstanceState)
        }

        if (YoModel.toForceFullScreenActivities) {
            val decor = requireActivity().window.decorView
            val flags = decor.systemUiVisibility
            // The immersive flag is added alongside the existing system UI flags, so those are
            // kept.
            decor.systemUiVisibility = flags or View.SYSTEM_UI_FLAG_IMMERSIVE
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View? {
        val v = super.onCreateView(inflater, container, bundle)

        // A transparent, zero-height divider removes the visible separators between preferences.
        setDivider(ColorDrawable(Color.TRANSPARENT))
        setDividerHeight(0)
        return v
    }

    /**
     * Loads the settings. Called from onCreate() when the host activity is ready.
     *
     * @param savedInstanceState The Bundle provided by the framework.
     */
    protected abstract fun onLoadSettings(savedInstanceState: Bundle?)

    /**
     * This is empty on purpose: subclasses load their XML in onLoadSettings instead.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {}

    /**
     * Handle preference changes
     * @return true if the preference change should be accepted
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        // By default every change is rejected, so a subclass must override this to let values
        // persist.
        return false
    }

    /**
     * Handle preference click events
     * @return true if the click has been handled
     */
    override fun onPreferenceClick(preference: Preference): Boolean {
        // Returning false means the click is not handled, so the default preference behaviour
        // runs.
        return false
    }
}
