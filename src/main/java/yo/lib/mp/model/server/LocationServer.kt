/*
 * Builds the location autocomplete search URL from a server URL, a URL-encoded query and optional
 * parameters, and adds each optional parameter only when it has a value.
 */
package yo.lib.mp.model.server

import app.util.IntFormat
import net.AwinHost
import yo.lib.mp.model.options.GeneralSettings
import app.state.Devices

object LocationServer {
    /**
     * Read once when the object is first used, so every URL carries the same build text.
     */
    private val build: String = Devices.getVersionCodeText()

    @JvmStatic
    fun composeLocationSearchUrl(
        serverUrl: String,
        query: String,
        lang: String?,
        maxResponseCount: Int,
        citem: String
    ): String {
        val encodedQuery = AwinHost.encode(query)
        // -1 marks the parameter as absent; 1 is sent only when the query qualifies as a short
        // term.
        val minTermLength = if (IntFormat.isShortTermAllowed(query)) 1 else -1
        return StringBuilder().apply {
            append(serverUrl)
            append("/cgi-bin/location_suggestion_search/index.pl/autocomplete?term=")
            append(encodedQuery)
            append("&max_response_count=")
            append(maxResponseCount)
            if (minTermLength != -1) {
                append("&min_term_length=")
                append(minTermLength)
            }
            if (lang != null) {
                append("&lang=")
                append(lang)
            }
            val build = this@LocationServer.build
            if (build != "") {
                append("&build=")
                append(build)
            }
            if (citem != "") {
                append("&citem=")
                append(citem)
            }
            append("&output=json&format=2")
            // A null client id is treated like an empty one and left out.
            val clientId = GeneralSettings.clientId ?: ""
            if (clientId != "") {
                append("&cid=")
                append(clientId)
            }
        }.toString()
    }
}
