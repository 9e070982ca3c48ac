/*
 * Adds device diagnostics to a feedback report: the header lists the screen size class, two
 * separate TV checks and the UI mode type, and the footer appends short flag tokens. Both methods
 * read live state from the host controller's context and activity on each call, so they need an
 * attached fragment.
 */
package app.landscape.organizer2

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import app.FeedbackReport
import app.host.YoHost
import core.DeviceProfile
import yo.wallpaper2.FeatureFlags
import app.display.DisplayUtils2

/**
 * Provides little extra info important for debugging
 */
class DeviceInfoReport(private val awin: BaseHostController) : FeedbackReport(awin) {

    override fun getExtraHeader(): String {
        // Masking keeps only the size-class bits of screenLayout and drops the other layout bits.
        var line = "screenLayoutSize=" + (requireHostActivity().resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) + "\n"
        line += "DeviceProfile.isTv=" + DeviceProfile.isTv + "\n"
        line += "RsAndroidUtil.isTv=" + DisplayUtils2.isTv(this.awin.context) + "\n"
        val uiModeManager = this.awin.context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        line += "uiModeManager.currentModeType=" + uiModeManager.currentModeType + "\n"
        return line
    }

    override fun getExtraFooter(): String {
        // The footer starts empty, and each matching check adds a space-prefixed token; an SD
        // display with the wallpaper installed gives " SD w".
        var line = ""
        if (DisplayUtils2.isSd(requireHostActivity())) {
            line += " SD"
        }
        // The toggle is read only when the flags are ready.
        if (!FeatureFlags.isReady() || !FeatureFlags.toggle.isEnabled()) {
            line += " !t"
        }
        if (YoHost.getInstance().isWallpaperInstalled) {
            line += " w"
        }
        return line
    }

    /**
     * requireActivity throws if the fragment is not attached to an activity.
     */
    private fun requireHostActivity(): Activity = this.awin.fragment.requireActivity()
}
