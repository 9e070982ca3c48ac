package rallelix

import yo.lib.mp.model.radar.AuthenticationData

/**
 * Gives the radar client its authentication data in place of the network login.
 */
fun interface AuthOverride {
    fun getAuthenticationData(): AuthenticationData?
}
