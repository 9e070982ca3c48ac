/*
 * Exchanges an OAuth authorization code for a token at Google's OAuth2 token endpoint through a
 * Retrofit TokenService that is built once in init on the shared HttpClientHolder client.
 * requestToken form-encodes the parameters by hand into the request body and runs the call
 * synchronously. It returns the parsed TokenResponse, or null after logging the status and error
 * body when the answer is not 2xx.
 */
package app.auth

import app.http.HttpClientHolder
import app.log.Logger
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import yo.comments.google.api.model.TokenResponse

class GoogleWebClient {
    private val webService: TokenService

    init {
        // Unknown keys are ignored, so extra fields in the token response do not make parsing
        // fail.
        val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
        }
        // Converters are tried in the order added, so the scalars converter gets the first chance at each type
        // before the JSON converter.
        webService = Retrofit.Builder()
            .client(HttpClientHolder.client)
            .baseUrl("https://oauth2.googleapis.com/")
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(TokenService::class.java)
    }

    fun requestToken(clientId: String, clientSecret: String, code: String): TokenResponse? {
        val request = "code=${encode(code)}&client_id=${encode(clientId)}&redirect_url=&grant_type=authorization_code&client_secret=${encode(clientSecret)}"
        // execute() blocks the calling thread until the response arrives, and a network failure
        // surfaces as an IOException thrown out of requestToken.
        val tokenResponse = webService.requestToken(
            mapOf(
                "Content-Type" to "application/x-www-form-urlencoded",
                "Accept" to "application/json"
            ),
            request
        ).execute()
        Logger.i(TAG, "token: reponse code=${tokenResponse.code()}")
        if (!tokenResponse.isSuccessful) {
            tokenResponse.errorBody()?.let {
                // string() reads and consumes the error body, so it can be read only once here.
                Logger.i(TAG, "token: error ${it.string()}")
            }
            return null
        }
        return tokenResponse.body() as TokenResponse?
    }

    /**
     * Form encoding turns spaces into '+' and escapes reserved characters, so "a b/c" becomes
     * "a+b%2Fc".
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    companion object {
        private const val TAG = "GoogleWebClient"
    }
}
