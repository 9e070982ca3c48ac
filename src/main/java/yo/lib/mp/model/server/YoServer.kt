/*
 * Holds the main and location server names, the client id and the world-request options, and
 * builds URLs under the model's root domain. instantiate must run before serverUrl,
 * serverScriptUrl or formatClientIdPostfix is read. serverName and clientId are lateinit, so
 * reading them earlier throws UninitializedPropertyAccessException.
 */
package yo.lib.mp.model.server

import collection.SimpleMap
import app.locale.Localizer
import yo.lib.mp.model.YoModel
import app.state.Devices

object YoServer {
    const val CITEM_APP: String = "app"

    const val CITEM_WIDGET: String = "widget"

    const val CITEM_WALLPAPER: String = "wallpaper"

    const val CITEM_DAYDREAM: String = "daydream"

    const val CITEM_TV_APP: String = "tvApp"

    const val CITEM_TEMPERATURE_NOTIFICATION: String = "temperatureNotification"

    const val CITEM_RAIN_NOTIFICATION: String = "rainNotification"

    const val CITEM_SKY_ERASER_PREVIEW: String = "skyEraserPreview"

    const val CITEM_PROGRESS_WAIT_PAGE: String = "progressWaitPage"

    const val CITEM_NOTIFICATION: String = "notification"

    const val CITEM_FAVORITE_LOCATIONS: String = "favoriteLocations"

    const val CITEM_CURRENT_PROVIDERS: String = "currentProviders"

    const val CITEM_GEO_JOB: String = "geoJob"

    private const val SCRIPT_PATH = "/cgi-bin/wimo/server/index.pl"

    private const val TEST_SERVER_URL: String = "http://he2.example"

    const val SCHEME: String = "http://"

    /**
     * Both scheme values are computed once, when the object is first initialized.
     */
    val COMMENTO_URL_SCHEME: String = if (Devices.isHttpsUnsupported()) "http://" else "https://"

    val ML_URL_SCHEME: String = if (Devices.isHttpsUnsupported()) "http://" else "https://"

    @JvmStatic
    lateinit var serverName: String
    var locationServerName: String? = null
    lateinit var clientId: String

    /** Null until the model has named the location server (a provider queried in a process whose model has not loaded). */
    @JvmStatic
    val locationServerUrl: String?
        get() = locationServerName?.let { "http://" + it + "." + YoModel.rootDomain }

    @JvmField
    var version: Int = 0

    @JvmStatic
    val serverUrl: String
        get() = "http://" + this.serverName + "." + YoModel.rootDomain

    val serverScriptUrl: String
        get() = this.serverUrl + "/cgi-bin/wimo/server/index.pl"

    @JvmStatic
    fun instantiate(yoServerName: String, clientId: String) {
        this.serverName = yoServerName
        this.clientId = clientId
    }

    fun formatClientIdPostfix(): String {
        return "&cid=" + this.clientId
    }

    /**
     * Builds "<script url>?request=world", then "&version=N" unless the version is 0, then each
     * param as "&name=value", or as a bare "&name" when its value is null. From version 2 on it
     * adds "&lang=". For example, version 2 with param a=1 gives
     * "...?request=world&version=2&a=1&lang=<language>".
     */
    fun formatBaseUrlForWorldRequest(): StringBuilder {
        val sb = StringBuilder()
        sb.append(this.serverScriptUrl)
        sb.append("?request=world")

        val version = this.version
        if (version != 0) {
            sb.append("&version=$version")
        }

        for (name in this.params.keys()) {
            val value = this.params.get(name)
            if (value != null) {
                sb.append("&").append(name).append("=").append(value)
            } else {
                sb.append("&").append(name)
            }
        }

        if (version >= 2) {
            // Throws IllegalStateException when no locale is set, but only for version 2 or
            // higher.
            val lang = checkNotNull(Localizer.getLocale())
            val language = Localizer.getLanguage(lang)
            sb.append("&lang=$language")
        }

        // Returned as a builder so callers can keep appending parameters.
        return sb
    }

    /**
     * Extra world-request query parameters, appended as given, without encoding.
     */
    @JvmField
    val params: SimpleMap<String, String> = SimpleMap()
}
