/*
 * Shows a dialog saying that widgets or wallpaper cannot display the current location, on API 29
 * and above when background location permission is not granted. shouldShowGuide gates the launch
 * using the stored backgroundLocationDisabledGuide options. onLaunch builds the dialog and records
 * when it was shown. The dismiss listener writes the user's choice back and finishes the guide.
 * The dialog field is shared between launch, the dismiss listener and onFinish, and is set to null
 * in the last two.
 */
package app.guide

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.host.BackgroundLocationDialog
import app.host.YoHost
import app.sound.TimeFormat
import app.locale.Localizer
import rs.lib.mp.event.EventListener
import tutorial.AbstractGuide
import yo.lib.mp.model.options.GeneralOptions

class BackgroundLocationGuide(host: StartupGuideController) : AbstractGuide(host) {
    private var dialog: BackgroundLocationDialog? = null
    /**
     * Runs on dismissal; dialog must still be set here or checkNotNull throws. It copies the
     * dialog's shouldShow choice into toShow, which shouldShowGuide reads to stop later offers.
     */
    private val dialogListener = object : EventListener<Any> {
        override fun onEvent(value: Any) {
            val preferences = GeneralOptions.backgroundLocationDisabledGuide
            val shownDialog = checkNotNull(dialog)
            preferences.toShow = shownDialog.shouldShow
            dialog = null
            if (active) {
                finish()
            }
        }
    }

    override fun onLaunch() {
        val permissionController = (host as StartupGuideController).mainFragment.permissionUiController
        val locationDialog = BackgroundLocationDialog(permissionController, 2)

        val widgetFlag = YoHost.instance.settings.findFirstWidget() != null
        val hasWallpaper = YoHost.instance.isWallpaperInstalled

        // The widget message wins when both a widget and wallpaper exist. With neither, the launch
        // throws, which matches shouldShowGuide returning true only when one of them is present.
        val m = if (widgetFlag) {
            Localizer.translate("YoWindow widgets are not able to display your current location.")
        } else if (hasWallpaper) Localizer.translate("YoWindow Wallpaper is not able to display your current location.")
        else throw IllegalStateException("no wallpaper or widgets found")

        locationDialog.setMessage(m)
        locationDialog.setDismissible(true)
        locationDialog.dismissEvent.add(dialogListener)
        val now = TimeFormat.now()
        // Recording the show time starts the wait that shouldShowGuide enforces before the next
        // offer.
        GeneralOptions.backgroundLocationDisabledGuide.timestamp = now
        dialog = locationDialog
        locationDialog.show()
    }

    override fun onFinish() {
        super.onFinish()
        // Dismisses a still-open dialog only when the guide is no longer active, then drops the
        // reference.
        if (!active) {
            dialog?.dismiss()
            dialog = null
        }
    }

    companion object {
        /**
         * Checks run in this order: API level below 29, granted permission, the user's opt-out,
         * the time since the last show, then geolocation enabled with a widget or wallpaper
         * present. activity must be non-null on API 29 and above, or the !! throws.
         */
        fun shouldShowGuide(activity: Activity?): Boolean {
            if (Build.VERSION.SDK_INT < 29) {
                return false
            }
            if (ContextCompat.checkSelfPermission(
                    activity!!,
                    "android.permission.ACCESS_BACKGROUND_LOCATION"
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // While the permission is granted, the stored show time is reset to 0.
                GeneralOptions.backgroundLocationDisabledGuide.timestamp = 0
                return false
            }
            val options = GeneralOptions
            if (!options.backgroundLocationDisabledGuide.toShow) {
                return false
            }
            val now = TimeFormat.now()
            val timestamp = options.backgroundLocationDisabledGuide.timestamp
            // Offer again no sooner than two days after the last time
            if (!TimeFormat.isUnset(
                    timestamp
                ) && now - timestamp < 172800000L
            ) {
                return false
            }
            val widgetFlag = YoHost.instance.settings.findFirstWidget() != null
            val hasWallpaper = YoHost.instance.isWallpaperInstalled
            return YoHost.instance.model.locationManager
                .isGeoLocationEnabled() && (hasWallpaper || widgetFlag)
        }
    }
}
