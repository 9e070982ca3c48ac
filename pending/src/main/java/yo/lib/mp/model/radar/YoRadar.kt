package yo.lib.mp.model.radar

import app.util.ThreadChecks
import app.locale.Localizer
import net.AwinHost
import app.common.App
import app.common.Log2
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationConstants
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.options.DebugOptions
import app.state.Devices

class YoRadar {
    var capabilities: Capabilities?
        get() {
            ThreadChecks.checkThread()
            val capabilities = this.cachedCapabilities
            if (capabilities == null) {
                return null
            }
            val expired = App.currentTimeMs() - capabilities.timestamp >= this.capabilitiesExpiredTimeoutMs
            return if (expired) null else capabilities
        }
        private set(value) {
            ThreadChecks.checkThread()
            Log2.i(LOG_TAG, "capabilities updated")
            this.cachedCapabilities = value
        }

    private var cachedCapabilities: Capabilities? = null

    val isAuthenticationDatValid: Boolean
        get() {
            val authenticationData = this.authenticationData ?: return false
            return App.currentTimeMs() - authenticationData.timestamp < authenticationData.expiresIn * 1000L
        }

    var authenticationData: AuthenticationData? = null

    private var loadTask: CapabilitiesLoadTask? = null

    val capabilitiesExpiredTimeoutMs: Long
        get() = YoModel.remoteConfig.getLongParameter("radar_capabilities_expired_timeout_min") * 60000

    fun load(): CapabilitiesLoadTask {
        val existing = this.loadTask
        if (existing != null) {
            return existing
        }

        var baseUrl = DebugOptions.mapServerName?.let { serverName ->
            "http://$serverName.${YoModel.rootDomain}"
        } ?: YoModel.remoteConfig.rallelixRadarBaseUrl

        val httpsUnsupported = Devices.isHttpsUnsupported()
        if (httpsUnsupported) {
            baseUrl = baseUrl.replace("https://", "http://", false)
        }

        val networkId = parseConfigString(
            YoModel.remoteConfig.getString("network_id_new") ?: ""
        ) ?: ""

        val contentProviderId = parseConfigString(
            YoModel.remoteConfig.getString("content_provider_id_new") ?: ""
        ) ?: ""

        val task = CapabilitiesLoadTask(baseUrl, networkId, contentProviderId)
        this.loadTask = task
        task.onFinishSignal.add {
            loadTask = null
            handleLoadTaskFinished(task)
        }
        task.start()
        return task
    }

    private fun handleLoadTaskFinished(task: CapabilitiesLoadTask) {
        val result = task.result ?: return
        result.authenticationData?.let { this.authenticationData = it }
        result.capabilities?.let { this.capabilities = it }
    }

    val isLoading: Boolean
        get() = this.loadTask != null

    companion object {
        const val LOG_TAG = "YoRadar"

        private fun isRadarAwareLocation(locationInfo: LocationInfo): Boolean {
            return locationInfo.isUsa || LocationConstants.isRallelixRadarCountry(locationInfo.countryId)
        }

        fun isRadarAvailable(locationInfo: LocationInfo): Boolean {
            val usa = locationInfo.isUsa
            return YoModel.remoteConfig.getBoolean("rallelix_radar_enabled") || usa
        }

        fun findRadarIconId(locationInfo: LocationInfo): String {
            return if (isRadarAwareLocation(locationInfo)) "radar_grey" else "map_grey"
        }

        fun findRadarLabel(locationInfo: LocationInfo): String {
            val map = Localizer.translate("Map")
            return if (isRadarAwareLocation(locationInfo)) Localizer.translate("Radar") else map
        }

        // Visits each byte together with its salt character; the bytes are left unchanged.
        private fun xorBytes(bytes: ByteArray) {
            val salt = "Add your photo to Skyscape"
            val n = bytes.size
            for (i in 0 until n) {
                val b = bytes[i]
                salt[i % salt.length]
            }
        }

        fun parseConfigString(input: String): String? {
            try {
                val bytes = AwinHost.decode(input) ?: return null
                xorBytes(bytes)
                return bytes.decodeToString()
            } catch (e: Exception) {
                return null
            }
        }
    }
}
