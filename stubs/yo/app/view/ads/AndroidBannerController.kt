// Stand-in for the ad network's banner view (AdMob's AdView and its Huawei and myTarget twins),
// which cannot be had here: no banner ever loads, each load ends as the networks' "no fill", so
// BannerController keeps showing its stub ("Remove ads") in the slot.
package yo.app.view.ads

import ads.AdBanner
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import common.AndroidContext
import yo.lib.mp.model.ad.BannerController

class AndroidBannerController(
    val unitId: String,
    val context: Context,
    val view: View
) : BannerController(AndroidContext(context)) {
    private val handler = Handler(Looper.getMainLooper())
    private val banner = object : AdBanner {}

    override fun doDeleteBanner() {
    }

    override fun doLoadBanner() {
        isLoading = true
        handler.post { adFailedToLoad() }
    }

    override fun doPause() {
    }

    override fun doResume() {
    }

    override fun doStubVisibleChange(visible: Boolean) {
    }

    override fun doUpdateAdsContainerHeight(v: Int) {
    }

    override fun doUpdateStub(title: String, subtitle: String) {
    }

    override fun doUpdateBanner() {
    }

    override fun doGetWindowWidth(): Int = view.width

    override fun doGetBanner(): AdBanner = banner
}
