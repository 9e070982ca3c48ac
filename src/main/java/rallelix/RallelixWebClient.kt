/*
 * Wraps a Retrofit service for the radar provider and offers blocking calls for login and tile
 * download. The constructor builds the service on the shared OkHttp client with a lenient kotlinx
 * JSON converter, so HttpClientHolder.client must be set beforehand or construction throws.
 * authenticate returns data from an installed override when there is one; otherwise it posts the
 * credentials and parses the response body. getTile returns the bytes on success, an empty array
 * on HTTP 400, and null on any other failure.
 */
package rallelix

import app.diagnostics.CrashReporter
import app.http.HttpClientHolder
import app.log.Logger
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.radar.AuthenticationData
import java.nio.charset.Charset

class RallelixWebClient(baseUrl: String) {
	private val service: RallelixWebService
	private var authOverride: AuthOverride? = null

	init {
		val json = Json {
			// These options let extra keys and loosely formatted JSON through instead of failing
			// the conversion.
			ignoreUnknownKeys = true
			isLenient = true
		}
		val mediaType = "application/json".toMediaType()
		val httpClient = checkNotNull(HttpClientHolder.client)
		val retrofit = Retrofit.Builder()
			.baseUrl(baseUrl)
			.addConverterFactory(json.asConverterFactory(mediaType))
			.client(httpClient)
			.build()
		service = retrofit.create(RallelixWebService::class.java)
	}

	/**
	 * Returns null if decoding throws, so the callers can skip error bodies they cannot read.
	 */
	private fun decodeBody(bytes: ByteArray): String? = try {
		String(bytes, Charsets.UTF_8)
	} catch (_: Exception) {
		null
	}

	private fun handleTileError(request: Request, response: Response<ResponseBody>): ByteArray {
		// Only a 400 whose body mentions Invalid date format is logged and reported. Every 400
		// still yields an empty array, unlike the null returned for other errors.
		if (response.code() == 400) {
			val errorBody = response.errorBody()?.bytes()
			val body = errorBody?.let(::decodeBody)
			if (body != null && body.contains("Invalid date format")) {
				Logger.error("RallelixRetrofitWebClient", "handleTileErrorResponse: url=${request.url}, $body")
				CrashReporter.recordException(IllegalArgumentException(body))
			}
		}
		return ByteArray(0)
	}

	fun authenticate(login: String, password: String): AuthenticationData? {
		val override = authOverride
		if (override != null) {
			// When an override is set, no network call is made.
			return override.getAuthenticationData()
		}
		val call = checkNotNull(service.authenticate(login, password))
		// execute is synchronous and blocks the calling thread until the response arrives.
		val response = call.execute()
		Logger.logInfo("RallelixRetrofitWebClient", "authenticate: resp code=${response.code()}")
		// A missing body, as with a non-2xx response, or JSON that fails to parse gives null.
		// Otherwise the parsed JSON goes to AuthenticationData.parseJson.
		val body = response.body() ?: return null
		val json = JsonUtil.parse(body.bytes().toString(Charset.forName("utf-8"))) ?: return null
		return AuthenticationData.parseJson(json)
	}

	fun getTile(z: Int, x: Int, y: Int, requestTimeString: String, id: Int, authHeaderValue: String): ByteArray? {
		val call = checkNotNull(service.getTile(z, x, y, requestTimeString, id, authHeaderValue))
		Logger.logInfo("YoRadar::RallelixWebClient", "getTile: ${call.request().url}")
		val response = call.execute()
		val context = "x=$x, y=$y, z=$z, id=$id  $requestTimeString"
		Logger.logInfo("YoRadar::RallelixWebClient", "getTile: resp code=${response.code()} for $context")
		val body = response.body()
		return when {
			// A 2xx response with a null body is not 400, so it ends in the else branch and
			// returns null.
			response.isSuccessful && body != null -> body.bytes()
			response.code() == 400 -> handleTileError(call.request(), response)
			else -> {
				val errorBody = response.errorBody()
				Logger.logInfo("YoRadar::RallelixWebClient", "getTile: error=${errorBody ?: ""}")
				null
			}
		}
	}

	/**
	 * A non-null override makes authenticate skip the network entirely; passing null restores the
	 * real call.
	 */
	fun setAuthOverride(override: AuthOverride?) {
		authOverride = override
	}

	fun setAuthProvider(provider: AuthProvider?) {
		// Adapts the provider into an override that calls its authenticate on every authenticate
		// call; a null provider clears the override.
		setAuthOverride(provider?.let { AuthOverride { it.authenticate() } })
	}
}
