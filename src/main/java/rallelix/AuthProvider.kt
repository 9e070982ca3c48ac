package rallelix

import yo.lib.mp.model.radar.AuthenticationData

/** Makes the radar server's authentication itself, in place of asking the server for it. */
interface AuthProvider {
    fun authenticate(): AuthenticationData
}
