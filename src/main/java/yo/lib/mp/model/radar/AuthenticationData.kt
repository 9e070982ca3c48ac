/*
 * Holds the radar access token parsed from the authentication response.
 */
package yo.lib.mp.model.radar

import kotlinx.serialization.json.JsonElement

import rs.lib.mp.json.JsonUtil

class AuthenticationData {
    var tokenType: String? = null
    @JvmField
    var expiresIn = 0
    @JvmField
    var timestamp: Long = 0
    @JvmField
    var accessToken: String? = null
    @JvmField
    var authHeaderValue: String? = null

    companion object {
        /**
         * Returns null when token_type or access_token is missing, and expires_in falls back to 0.
         * timestamp and authHeaderValue stay unset here; CapabilitiesLoadTask fills them in after
         * parsing.
         */
        fun parseJson(json: JsonElement): AuthenticationData? {
            val tokenType: String = JsonUtil.getString(json, "token_type") ?: return null
            val expiresIn: Int = JsonUtil.getInt(json, "expires_in", 0)
            val accessToken: String = JsonUtil.getString(json, "access_token") ?: return null
            val authenticationData = AuthenticationData()
            authenticationData.tokenType = tokenType
            authenticationData.expiresIn = expiresIn
            authenticationData.accessToken = accessToken
            return authenticationData
        }
    }
}
