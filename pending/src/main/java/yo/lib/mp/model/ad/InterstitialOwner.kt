package yo.lib.mp.model.ad

import ads.AdError
import ads.AdListener
import ads.GdprController
import ads.Interstitial
import app.common.DebugFlags
import app.common.Log2
import geo.LocationPoint
import rs.lib.mp.event.Signal
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

/**
 * Owns one interstitial for an id; it is created lazily on the first load.
 */
open class InterstitialOwner(private val id: String, val gdprController: GdprController?) {
    private var isDisposing = false
    private var isReady = false
    protected var wasLoaded: Boolean = false
    var onLoadFinish: Signal<Any?> = Signal<Any?>()
    var onClosed: Signal<Any?> = Signal<Any?>()

    protected val interstitial: Interstitial by lazy {
        val interstitial = YoAdvertisingAccess.advertising.createInterstitial(id)
        interstitial.setListener(adListener)
        interstitial
    }

    private val adListener: AdListener = object : AdListener {
        override fun onAdClosed() {
            // After the ad is closed the next one is loaded at once.
            this@InterstitialOwner.isReady = false
            onClosed.dispatch(null)
            load()
        }

        override fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {
            Log2.warning("Admob.interstitial.onAdFailedToLoad()")
            val error = AdError()
            error.errorCode = errorCode
            // onLoadFinish fires for failure as well as success; listeners check isLoaded for the
            // outcome.
            onLoadFinish.dispatch(null)
        }

        override fun onAdImpression() {
        }

        override fun onAdLoaded() {
            super.onAdLoaded()
            val amLog = DebugFlags.ads
            if (amLog) Log2.info("Admob.interstitial.onAdLoaded()")
            // A load finishing after dispose is not reported.
            if (this@InterstitialOwner.isDisposing) return
            onLoadFinish.dispatch(null)
        }
    }

    fun dispose() {
        this.isDisposing = true
        // The interstitial is touched only if load ran, so dispose never forces the lazy creation.
        if (wasLoaded) {
            interstitial.setListener(null)
        }
    }

    val isLoaded: Boolean
        get() {
            // Before the first load these report false without creating the interstitial.
            if (!wasLoaded) return false
            return interstitial.isLoaded()
        }

    val isLoading: Boolean
        get() {
            if (!wasLoaded) return false
            return interstitial.isLoading()
        }

    fun load() {
        // Set before the dispose check, so isLoaded may create the interstitial even while
        // disposing.
        wasLoaded = true
        if (this.isDisposing) return
        YoAdvertisingAccess.advertising.ensureInitialized()

        // Calling load while an ad is loaded or loading throws; callers must check first.
        if (isLoaded) {
            throw IllegalStateException("Already loaded")
        }
        if (isLoading) {
            throw IllegalStateException("Loading is in progress")
        }

        val remoteConfig = YoModel.remoteConfig
        val enableLocationTargeting = remoteConfig.getBoolean("ad_set_location")
        var location: LocationPoint? = null
        run {
            val locationManager = YoModel.locationManager
            val info = LocationInfoCollection.getOrNull(locationManager.resolveId(locationManager.selectedId))
            if (info != null) {
                val position = info.earthPosition
                // The selected location is passed only when remote config key ad_set_location is
                // on, with 1000 m accuracy.
                if ((enableLocationTargeting)) {
                    val point = LocationPoint()
                    point.setLatitude(position.latitude)
                    point.setLongitude(position.longitude)
                    point.setAccuracy(LOCATION_ACCURACY_IN_METERS)
                    location = point
                }
            }
        }

        var isNonPersonalized = false
        val gdprController = this.gdprController
        // Without consent the request is non-personalized; with no GDPR controller it is
        // personalized.
        if (gdprController != null && !gdprController.isConsentGiven()) {
            isNonPersonalized = true
        }
        interstitial.load(location, isNonPersonalized)
    }

    companion object {
        private const val LOCATION_ACCURACY_IN_METERS: Float = 1000f
    }
}
