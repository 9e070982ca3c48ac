/*
 * Manages native ad banners for several views, each keyed by a string id. viewMap holds the bound
 * view for each id, bannerControllers holds loaders whose isLoading flag blocks a duplicate load,
 * and adControllers holds the loaded ads. Whether an id has an entry in adControllers decides if
 * its view shows the ad container or a no-ads link. bindView either starts loading or re-renders
 * an existing ad. stop and stopAll dispose ads and fall back to the link, and dispose stops
 * everything before clearing all three maps.
 */
package ads

import admodel.NativeAdLoader
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import advertising.IAndroidAdvertising
import androidads.NativeAdController
import common.AndroidContext
import app.locale.Localizer
import app.log.Logger
import app.menu.IntentFactory
import yo.app.R
import yo.lib.mp.model.YoModel

class NativeBannerController(private val enabled: Boolean) {
    private val viewMap = HashMap<String, View>()
    private val bannerControllers = HashMap<String, NativeAdLoader>()
    private val adControllers = HashMap<String, NativeAdController>()
    private var stopped = false
    private var currentId = ""
    private var debug = false
    private val onClickListener = View.OnClickListener { onNoAdsClick(it) }

    private fun getAdManager(): IAndroidAdvertising = AdvertisingAccess.androidAdvertising

    private fun loadAd(id: String) {
        log("loadAd: $id")
        val bannerController = bannerControllers[id]
        // A loader that is already loading for this id is not asked to load again.
        if (bannerController != null && bannerController.isLoading) {
            return
        }
        // Loading needs a bound view, because the load request uses that view's context; an
        // unbound id throws IllegalStateException.
        val view = viewMap[id] ?: throw IllegalStateException("Required value was null.".toString())
        val context = view.context
        getAdManager().loadNativeAd(AndroidContext(context), id)
    }

    private fun log(message: String) {
        if (this.debug) {
            // Output appears only when setDebug(true) was called, and it is tagged with the id set
            // by setCurrentId.
            Logger.log("NativeBannerViewController($currentId)", message)
        }
    }

    private fun onNoAdsClick(view: View) {
        log("onNoAdsClick")
        // The full-version offer opens only when the license cannot unlock for people; otherwise
        // the click does nothing.
        if (!YoModel.licenseManager.canUnlockForPeople) {
            view.context.startActivity(IntentFactory.createFullVersionOfferIntent(view.context, 0, false, false))
        }
    }

    private fun renderAdContent(container: ViewGroup, controller: NativeAdController) {
        val inflater = container.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        getAdManager().createNativeAdView(inflater)
    }

    private fun renderAd(id: String) {
        log("renderAd: $id")
        // Rendering requires a bound view; an unbound id throws.
        val view = viewMap[id] ?: throw IllegalStateException("Required value was null.".toString())
        val bannerContainer = view.findViewById<ViewGroup>(R.id.ads_container)!!
        val adController = adControllers[id]
        if (adController != null) {
            renderAdContent(bannerContainer, adController)
        }
        updateAdVisibility(id)
    }

    private fun updateAdVisibility(id: String) {
        // An id counts as showing an ad only if it has an entry in adControllers. Exactly one of
        // the two containers is then visible, and an unbound id is skipped quietly.
        val shown = adControllers[id] != null
        val view = viewMap[id] ?: return
        log("update: $id")
        val noAdContainer = view.findViewById<ViewGroup>(R.id.app_install_banner_link_container)!!
        noAdContainer.visibility = if (shown) View.GONE else View.VISIBLE
        noAdContainer.setOnClickListener(onClickListener)
        // The label is refreshed only while the no-ads link is the visible container.
        if (!shown) {
            updateRemoveAdsLabel(id)
        }
        val adContainer = view.findViewById<ViewGroup>(R.id.ads_container)!!
        adContainer.visibility = if (shown) View.VISIBLE else View.GONE
    }

    private fun updateRemoveAdsLabel(id: String) {
        val view = viewMap[id] ?: return
        val link = view.findViewById<View>(R.id.app_install_banner_link_container) ?: return
        link.findViewById<TextView>(R.id.app_install_banner_link)?.let { label ->
            label.text = Localizer.get("Remove ads")
            if (YoModel.licenseManager.canUnlockForPeople) {
                label.text = Localizer.get("Advertising")
            }
        }
    }

    fun bindView(id: String, view: View) {
        log("bindView: $id, $view")
        viewMap[id] = view
        // A new or ad-less id starts loading; an id that already has an ad, such as a view bound
        // again, is only re-rendered into the new view.
        if (!adControllers.containsKey(id)) {
            this.start(id)
            return
        }
        this.renderAd(id)
    }

    fun dispose() {
        log("dispose")
        // Stopping comes before the maps are cleared, because stop looks up each id's view to
        // empty its container.
        stopAll()
        viewMap.clear()
        bannerControllers.clear()
        adControllers.clear()
    }

    fun setCurrentId(value: String) {
        currentId = value
    }

    fun start(id: String) {
        log("start: $id")
        this.stopped = false
        // The visibility is updated before loading, so the no-ads link shows while the ad is still
        // loading.
        updateAdVisibility(id)
        loadAd(id)
    }

    fun stop(id: String) {
        log("stop: $id")
        val adController = adControllers[id]
        if (adController != null) {
            val view = viewMap[id] ?: throw IllegalStateException("Required value was null.".toString())
            val container = view.findViewById<ViewGroup>(R.id.ads_container)!!
            // The ad views are removed from the container before the controller is disposed.
            // Afterwards updateAdVisibility switches the id back to the no-ads link.
            container.removeAllViews()
            adController.dispose()
            adControllers.remove(id)
        }
        updateAdVisibility(id)
        this.stopped = true
    }

    /** Stops every banner of the screen. */
    fun stop() = stopAll()

    fun stopAll() {
        // The ids are copied into a snapshot list, so the loop runs over a fixed list of ids.
        val ids = ArrayList(viewMap.keys)
        log("stopAll: ${ids.size}")
        val iterator = ids.iterator()
        while (iterator.hasNext()) {
            stop(iterator.next())
        }
        this.stopped = true
    }

    fun setDebug(value: Boolean) {
        debug = value
    }
}
