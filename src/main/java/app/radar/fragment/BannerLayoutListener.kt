/*
 * On the first global layout of the view, builds an AndroidBannerController for it, gives it the
 * fragment's orientation and stopped state, starts it and stores it on the fragment.
 */
package app.radar.fragment

import android.content.res.Configuration
import android.view.View
import android.view.ViewTreeObserver
import yo.app.view.ads.AndroidBannerController

class BannerLayoutListener internal constructor(private val view: View, private val fragment: RadarFragment) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // The listener removes itself first, so each registration creates and starts exactly one
        // controller.
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        val context = fragment.requireContext()
        val bannerUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        val bannerController = AndroidBannerController(bannerUnitId, context, view)
        bannerController.setPortraitOrientation(Configuration.ORIENTATION_PORTRAIT == fragment.orientation)
        bannerController.setWindowStopped(fragment.isStopped)
        bannerController.start()
        fragment.bannerController = bannerController
    }
}
