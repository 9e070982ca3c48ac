package ads

import geo.LocationPoint

/**
 * A full-screen ad. load() asks the network for one; the listener hears how it went.
 */
interface Interstitial {
    fun setListener(listener: AdListener?)

    fun isLoaded(): Boolean

    fun isLoading(): Boolean

    fun load(location: LocationPoint?, isNonPersonalized: Boolean)
}
