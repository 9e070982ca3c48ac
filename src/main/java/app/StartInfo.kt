package app

/**
 * What a launch asks the main window for (IntentInputParser reads it from the intent): a location,
 * a local day and time to set the moment to (0 when not given) or now, a landscape to open, and
 * whether it is a plain main launch, the only one after which the post-splash interstitial may
 * show.
 */
open class StartInfo {
    var locationId: String? = null
    var localDay = 0L
    var localTime = 0L
    var toSetNow = false
    var landscapeId: String? = null
    var isMainLaunch = true

    val allowPostSplashInterstitial: Boolean
        get() = isMainLaunch

    protected fun applyUri(uri: String?) {
        landscapeId = uri
    }
}
