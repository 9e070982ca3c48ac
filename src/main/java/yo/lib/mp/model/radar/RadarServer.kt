/*
 * Builds radar server URLs by joining a base URL with fixed paths; the authorization URL also gets
 * URL-encoded user and password query parameters.
 */
package yo.lib.mp.model.radar

import net.AwinHost
import text.StringUtils

object RadarServer {
    private const val authPath = "authorize/token"
    const val authorizationHeader = "Authorization"
    private const val capabilitiesPath = "api/v1/capabilities"

    fun buildCapabilitiesUrl(baseUrl: String): String {
        val b = StringBuilder()
        b.append(baseUrl)
        appendIfMissing(b, '/')
        b.append(capabilitiesPath)
        return b.toString()
    }

    fun buildAuthUrl(baseUrl: String, user: String, password: String): String {
        val b = StringBuilder()
        b.append(baseUrl)
        appendIfMissing(b, '/')
        b.append(authPath)
        appendIfMissing(b, '?')
        b.append("user=")
        b.append(AwinHost.encode(user))
        appendIfMissing(b, '&')
        b.append("password=")
        b.append(AwinHost.encode(password))
        return b.toString()
    }

    private fun appendIfMissing(b: StringBuilder, c: Char) {
        if (b.lastOrNull() != c) b.append(c)
    }
}
