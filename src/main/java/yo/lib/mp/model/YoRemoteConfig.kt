/*
 * Reads config values from the platform service and falls back to DEFAULTS when the service gives
 * nothing usable: null or empty for strings and booleans, 0 for longs. The download state (last
 * attempt time, downloaded flag) lives in the companion, so every instance shares it.
 * isDownloadRequired gates createDownloadTask(), whose successful finish resets the service, sets
 * the downloaded flag and dispatches onChange.
 */
package yo.lib.mp.model

import app.diagnostics.PlatformServices
import app.state.Devices
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.task.Task

/**
 * The app's remote config over a platform service (Firebase, or none): typed lookups with the
 * app's defaults for what the service does not give, and the periodic download.
 */
class YoRemoteConfig(val service: PlatformServices) {
    val onChange = Signal<Event>()

    /**
     * An empty service string counts as missing; keys absent from DEFAULTS then give null.
     */
    fun getString(key: String): String? = service.getStringValue(key)?.takeIf { it.isNotEmpty() } ?: DEFAULTS[key]

    /**
     * The string value only tells whether the service has the key: when it does, the answer is
     * hasFlag(key), otherwise it is true only if the default is the string "true".
     */
    fun getBoolean(key: String): Boolean = service.getStringValue(key)?.takeIf { it.isNotEmpty() }?.let { service.hasFlag(key) } ?: (DEFAULTS[key] == "true")

    fun getLong(key: String): Long {
        val v = service.getLongValue(key)
        // 0 counts as unset, so a remote 0 cannot override a nonzero default; for example, an
        // unset current_weather_user_entrance_timeout_ms gives 1800000.
        return if (v != 0L) v else DEFAULTS[key]?.toLongOrNull() ?: 0L
    }

    fun getLongParameter(key: String): Long = getLong(key)

    val rallelixRadarBaseUrl: String
        get() = getString("rallelix_radar_base_url") ?: ""

    val canUnlockForRu: Boolean
        get() = getBoolean("can_unlock_for_ru")

    val discountPercent: Int
        get() = getLong("discount_percent").toInt()

    val releaseVersionCode: Long
        get() = getLong("release_version_code")

    /**
     * A code of 0 or below means no release was announced.
     */
    val isNewReleaseAvailable: Boolean
        get() = releaseVersionCode > 0 && releaseVersionCode > Devices.getVersionCode()

    fun isMandatoryUpdateRequired(): Boolean = getBoolean("mandatory_update")

    fun toShowPostSplashInterstitial(): Boolean = getBoolean("post_splash_interstitial")

    fun isAggressiveBackgroundDownloadAllowed(): Boolean = getBoolean("aggressive_background_download")

    /** Providers listed in "limited_background_providers" (comma separated) are not polled in the background. */
    fun isProviderLimitedInBackground(providerId: String?): Boolean {
        if (providerId == null) return false
        // Entries are trimmed, so "a, b" matches "b"; a missing list gives false.
        return getString("limited_background_providers")?.split(",")?.map { it.trim() }?.contains(providerId) == true
    }

    fun getMedMaskPercent(): Long = getLong("med_mask_percent")

    /** How old the weather may be when the user opens the app before it is downloaded again. */
    fun getWeatherDownloadOnUserEntranceTimeoutMs(requestId: String): Long =
        getLong(if (requestId == "current") "current_weather_user_entrance_timeout_ms" else "forecast_weather_user_entrance_timeout_ms")

    /**
     * While the timestamp is 0, as at start or after resetLastDownloadAttemptTimestamp(), this is
     * true.
     */
    val isDownloadRequired: Boolean
        get() = DEBUG_NO_CACHE || System.currentTimeMillis() - lastDownloadAttemptMs > DOWNLOAD_INTERVAL_MS

    /** Fetches and activates the config; listeners hear of it when done. */
    fun createDownloadTask(): Task {
        // The timestamp is set when the task is made, not when it succeeds, so a failed attempt
        // also waits a full interval before the next one.
        lastDownloadAttemptMs = System.currentTimeMillis()
        // The interval is passed in seconds here: 43,200,000 ms / 1000 = 43,200 s, or 0 with
        // DEBUG_NO_CACHE.
        val task = service.createDelayTask(if (DEBUG_NO_CACHE) 0L else DOWNLOAD_INTERVAL_MS / 1000)
        task.onFinishCallback = Task.Callback {
            // A finish that is not a success leaves the downloaded flag and the listeners
            // untouched.
            if (!task.isSuccess) return@Callback
            service.reset()
            downloaded = true
            onChange.dispatch(Event("change"))
        }
        return task
    }

    fun start() {
        service.reset()
    }

    companion object {
        @JvmField
        var DEBUG_NO_CACHE = false

        /**
         * 12 h: 12 × 3600 × 1000 = 43,200,000 ms.
         */
        private const val DOWNLOAD_INTERVAL_MS = 12 * 3600 * 1000L
        private var lastDownloadAttemptMs = 0L
        private var downloaded = false

        @JvmStatic
        fun wasDownloaded(): Boolean = downloaded

        @JvmStatic
        fun resetLastDownloadAttemptTimestamp() {
            lastDownloadAttemptMs = 0L
        }

        /** The defaults of res/xml/remote_config_defaults.xml that the code relies on. */
        private val DEFAULTS = mapOf(
            "radar_capabilities_expired_timeout_min" to "60",
            "rallelix_radar_base_url" to "https://radar.skyview.example/",
            "limit_background_weather_delay_ms" to "3600000",
            "job_controller_update_interval_minutes" to "60",
            "current_weather_user_entrance_timeout_ms" to "1800000",
            "forecast_weather_user_entrance_timeout_ms" to "10800000",
            "psi_load_timeout_sec" to "5",
            "psi_display_timeout_sec" to "5",
            "psi_buy_unlimited_timeout_sec" to "5",
            "exit_ad_minimal_launch_count" to "3",
            "five_star_trick_min_stars" to "4",
            "show_radar_button" to "true",
            "location_onboarding" to "true",
        )
    }
}
