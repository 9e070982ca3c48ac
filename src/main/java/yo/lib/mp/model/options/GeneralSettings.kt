/*
 * Exposes single persistent app-wide values, such as onboarding flags, counters, timestamps,
 * server domains and the config fetch policy, as properties of a singleton, each bound to one
 * fixed key in YoModel.settings. Flags and counters use the store's native boolean, int and long
 * entries, while timestamps are kept as strings converted with TimeFormat on each read and write.
 * Nullable strings go through setString, which deletes the key for null instead of storing it. The
 * generic get and set helpers forward any key to the same store.
 */
package yo.lib.mp.model.options

import app.common.DebugFlags
import app.sound.TimeFormat
import yo.lib.mp.model.YoModel

object GeneralSettings {
    /**
     * Allowed values of ruConfigFetchPolicy; the getter's fallback "all" equals
     * RU_CONFIG_FETCH_POLICY_ALL.
     */
    const val RU_CONFIG_FETCH_POLICY_ALL = "all"
    const val RU_CONFIG_FETCH_POLICY_NEVER = "never"
    const val RU_CONFIG_FETCH_POLICY_RU_LOCALE = "ru_locale"

    /**
     * Debug builds wait 10 s, beta builds one day, others 30 days. The Long suffix on the last
     * factor matters: 30 * 24 * 3600 is 2,592,000 as an Int, and only multiplying by 1000L yields
     * 2,592,000,000 as a Long, which would overflow the Int maximum of 2,147,483,647.
     */
    @JvmField
    val NEW_LANDSCAPES_CHECK_INTERVAL_MS: Long =
        if (DebugFlags.isDebug) 10 * 1000L else (if (DebugFlags.isBeta) 24 * 3600 * 1000L else 30 * 24 * 3600 * 1000L)

    @JvmStatic
    var areLegacyLandscapesMovedToStorage: Boolean
        get() = YoModel.settings.getBoolean("landscape_moved_to_storage")
        set(value) {
            setBoolean("landscape_moved_to_storage", value)
        }
    @JvmStatic
    var newLandscapesCheckGmt: Long
        get() = YoModel.settings.getLong("new_landscapes_check_gmt")
        set(value) {
            YoModel.settings.setLong("new_landscapes_check_gmt", value)
        }
    @JvmStatic
    var isLocationOnboardingSeen: Boolean
        get() = YoModel.settings.getBoolean("pref_location_onboarding_seen")
        set(value) {
            setBoolean("pref_location_onboarding_seen", value)
        }
    @JvmStatic
    var isNewLandscapesNotificationPending: Boolean
        get() = YoModel.settings.getBoolean("new_landscapes_notification_pending")
        set(value) {
            setBoolean("new_landscapes_notification_pending", value)
        }
    @JvmStatic
    var activitySessionCount: Long
        get() = YoModel.settings.getLong("activity_session_count", 0L)
        set(value) {
            YoModel.settings.setLong("activity_session_count", value)
        }
    /**
     * Falls back to -1 when nothing is stored, which no real version code equals.
     */
    @JvmStatic
    var lastVersionCode: Int
        get() = YoModel.settings.getInt("last_version_code", -1)
        set(value) {
            YoModel.settings.setInt("last_version_code", value)
        }
    @JvmStatic
    var isFixAerisStationPrefixesMigrated: Boolean
        get() = YoModel.settings.getBoolean("fix_aeris_station_prefixes_migrated_2")
        set(value) {
            setBoolean("fix_aeris_station_prefixes_migrated_2", value)
        }
    /**
     * The setter reads the current value first and skips the write when it is unchanged; unlike
     * the other string properties it writes null straight to the store rather than removing the
     * key.
     */
    var lastHomeCountryCode: String?
        get() = YoModel.settings.getString("last_home_country_code", null as String?)
        set(value) {
            if (lastHomeCountryCode == value) {
                return
            }
            YoModel.settings.setString("last_home_country_code", value)
        }
    /**
     * Stored as text: the setter formats the millisecond value with TimeFormat and the getter
     * parses it back, so both sides must use the same format.
     */
    @JvmStatic
    var nextFilesPurgeGmt: Long
        get() = TimeFormat.parse(YoModel.settings.getString("nextFilesPurgeGmt"))
        set(value) {
            setString("nextFilesPurgeGmt", TimeFormat.format(value))
        }
    /**
     * Assigning null removes the key through setString.
     */
    @JvmStatic
    var clientId: String?
        get() = YoModel.settings.getString("clientId")
        set(value) {
            setString("clientId", value)
        }
    @JvmStatic
    var launchCount: Long
        get() = YoModel.settings.getLong("launchCount", 0L)
        set(value) {
            YoModel.settings.setLong("launchCount", value)
        }
    @JvmStatic
    var activityStopTimestamp: Long
        get() = TimeFormat.parse(YoModel.settings.getString("activity_stop_timestamp"))
        set(value) {
            setString("activity_stop_timestamp", TimeFormat.format(value))
        }
    @JvmStatic
    var appPauseTimestamp: Long
        get() = TimeFormat.parse(YoModel.settings.getString("app_pause_timestamp"))
        set(value) {
            setString("app_pause_timestamp", TimeFormat.format(value))
        }
    @JvmStatic
    var appDestroyTimestamp: Long
        get() = TimeFormat.parse(YoModel.settings.getString("appDestroyTimestamp"))
        set(value) {
            setString("appDestroyTimestamp", TimeFormat.format(value))
        }
    @JvmStatic
    var savedAuthorLandscapeCounter: Long
        get() = YoModel.settings.getLong("savedAuthorLandscapeCounter", 0L)
        set(value) {
            YoModel.settings.setLong("savedAuthorLandscapeCounter", value)
        }
    @JvmStatic
    var serverRootDomain: String?
        get() = YoModel.settings.getStringOrNull("rootDomain")
        set(value) {
            setString("rootDomain", value)
        }
    @JvmStatic
    var userRootDomain: String?
        get() = YoModel.settings.getStringOrNull("userRootDomain")
        set(value) {
            setString("userRootDomain", value)
        }
    /**
     * The !! is covered by the non-null fallback "all" passed to the lookup.
     */
    @JvmStatic
    var ruConfigFetchPolicy: String
        get() = YoModel.settings.getString("ru_config_fetch_policy", "all")!!
        set(value) {
            YoModel.settings.setString("ru_config_fetch_policy", value)
        }
    @JvmStatic
    var ruConfigLastDownloadGmt: Long
        get() = YoModel.settings.getLong("ru_config_last_download_gmt")
        set(value) {
            YoModel.settings.setLong("ru_config_last_download_gmt", value)
        }

    @JvmStatic
    fun setBoolean(key: String, value: Boolean) {
        YoModel.settings.setBoolean(key, value)
    }

    @JvmStatic
    fun getBoolean(key: String, value: Boolean): Boolean {
        return YoModel.settings.getBoolean(key, value)
    }

    @JvmStatic
    fun setInt(key: String, value: Int) {
        YoModel.settings.setInt(key, value)
    }

    @JvmStatic
    fun getInt(key: String, value: Int): Int {
        return YoModel.settings.getInt(key, value)
    }

    @JvmStatic
    fun setLong(key: String, value: Long) {
        YoModel.settings.setLong(key, value)
    }

    @JvmStatic
    fun getLong(key: String, value: Long): Long {
        return YoModel.settings.getLong(key, value)
    }

    /**
     * A null value removes the key instead of writing it, so nullable properties such as clientId
     * and the root domains become absent again.
     */
    @JvmStatic
    fun setString(key: String, value: String?) {
        if (value != null) {
            YoModel.settings.setString(key, value)
        } else {
            YoModel.settings.remove(key)
        }
    }

    @JvmStatic
    fun getString(key: String): String? {
        return YoModel.settings.getStringOrNull(key)
    }
}
