package config

/** The radar server the radar screen talks to: its base url and the network and content provider ids. */
object RadarApiConfig {
    var baseUrl: String? = null
        private set
    var networkId: String? = null
        private set
    var providerId: String? = null
        private set

    @JvmStatic
    fun configure(baseUrl: String?, networkId: String?, providerId: String?) {
        this.baseUrl = baseUrl
        this.networkId = networkId
        this.providerId = providerId
    }
}
