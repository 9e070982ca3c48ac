package yo.app.view.ads

import android.app.AlertDialog
import app.debug.MainFragment
import app.landscape.organizer2.BaseHostController
import app.locale.Localizer
import yo.lib.mp.model.YoModel

/**
 * The free edition's popups on the main window: the post-splash interstitial of the ad network
 * (loaded from start()) and the app's own interstitial that offers the full version.
 */
class PopupAdController(private val win: BaseHostController) {
    private var dialog: AlertDialog? = null
    private var disposed = false

    private val isFreeWithAds: Boolean
        get() = YoModel.licenseManager.isFree && YoModel.isAdsAvailable && !YoModel.licenseManager.isTrial

    fun start() {
        if (!isFreeWithAds) return
        val owner = YoModel.ad.interstitialOwner
        if (!owner.isLoaded && !owner.isLoading) {
            owner.load()
        }
    }

    /**
     * Offers the full version in a dialog; callback runs when the dialog closes.
     */
    fun showYoInterstitial(callback: () -> Unit) {
        val fragment = win.fragment as? MainFragment
        if (disposed || fragment == null || dialog != null) {
            callback()
            return
        }
        val builder = AlertDialog.Builder(fragment.requireActivity())
        builder.setTitle(Localizer.get("Get Full Version"))
        builder.setMessage(Localizer.get("Remove ads"))
        builder.setPositiveButton(Localizer.get("Get Full Version")) { _, _ -> fragment.openSubscription(0) }
        builder.setNegativeButton(Localizer.get("Later"), null)
        builder.setOnDismissListener {
            dialog = null
            callback()
        }
        val d = builder.create()
        dialog = d
        d.show()
    }

    /**
     * A popup is asked for outside the startup (the landscape could not be shown): the offer
     * shows to free users.
     */
    fun requestShow() {
        if (!isFreeWithAds) return
        showYoInterstitial {}
    }

    fun dispose() {
        disposed = true
        dialog?.dismiss()
        dialog = null
    }
}
