/*
 * Obtains and caches a bearer token for the radar web client and uses it to fetch tiles. getTile
 * consults the shared radar model and authenticates only when the model reports its data invalid.
 * Authentication reuses cached data until it expires; otherwise it logs in with stored credentials
 * and publishes the result to the model. Failures are logged and become false or null, except
 * serialization errors in debug builds.
 */
package rallelix

import app.common.App
import app.common.DebugFlags
import app.common.Log2
import app.diagnostics.Analytics2
import app.log.Logger
import credentials.Credentials
import kotlinx.serialization.SerializationException
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.radar.AuthenticationData

class RadarAuthManager(private val webClient: RallelixWebClient) {
	private var authData: AuthenticationData? = null

	/**
	 * Synchronized so that concurrent callers cannot run two logins at the same time.
	 */
	@Synchronized
	fun ensureAuthenticated(): Boolean {
		return try {
			refreshAuth()
		} catch (e: SerializationException) {
			if (DebugFlags.isDebug) {
				throw IllegalStateException(e)
			}
			Log2.logException(e)
			false
		} catch (e: Exception) {
			Log2.logException(e)
			false
		}
	}

	private fun refreshAuth(): Boolean {
		if (authData != null && isAuthValid()) {
			return true
		}
		// Stale data is cleared before logging in, so a failed login leaves nothing cached.
		authData = null
		// Missing credentials throw here; ensureAuthenticated catches this and returns false.
		val login = checkNotNull(Credentials.login)
		val password = checkNotNull(Credentials.password)
		val auth = webClient.authenticate(login, password)
		logAction("auth")
		Logger.debug("YoRadar::RallelixWebClient", "authenticate: success=${auth != null}")
		if (auth != null) {
			auth.timestamp = App.currentTimeMillis()
			auth.authHeaderValue = "Bearer ${auth.accessToken}"
			authData = auth
			YoModel.radar.authenticationData = auth
			return true
		}
		return false
	}

	private fun isAuthValid(): Boolean {
		val data = authData ?: return false
		val delta = App.currentTimeMillis() - data.timestamp
		val elapsedSeconds = delta / 1000
		// expiresIn is compared in seconds, with truncation. For example, a timestamp of 1000000
		// ms and a current time of 1061500 ms give 61 s, so the data is valid only if expiresIn
		// exceeds 61.
		return elapsedSeconds < data.expiresIn
	}

	fun getTile(x: Int, y: Int, z: Int, id: Int, time: String): ByteArray? {
		if (!YoModel.radar.isAuthenticationDatValid) {
			if (!ensureAuthenticated()) {
				return null
			}
		}
		// The header comes from the model rather than authData.
		val authHeaderValue = YoModel.radar.authenticationData?.authHeaderValue ?: return null
		val tile = try {
			webClient.getTile(z, x, y, time, id, authHeaderValue)
		} catch (e: Exception) {
			Log2.logException(e)
			return null
		}
		logAction("tile")
		return tile
	}

	private fun logAction(action: String) {
		Analytics2.logEvent("radar_rallelix", mapOf("action" to action))
	}

	companion object {}
}
