/*
 * Runs radar startup as a composite task in two steps: first an access token, then the
 * capabilities list. doInit reuses a valid cached token from YoModel.radar or posts to the auth
 * URL. Once a token is in result, requestCapabilitiesIfNeeded either reuses fresh cached
 * capabilities or fetches them with a Bearer header. Each network step is added as a child task,
 * and its finish handler fills result in place. result stays null when authentication fails, and
 * its capabilities stay null when the capabilities step fails.
 */
package yo.lib.mp.model.radar

import kotlinx.serialization.json.JsonElement

import rs.lib.mp.RsError
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.CompositeTask

import app.common.App
import app.common.Log2
import app.http.JsonPostTask
import app.http.TaskFactory
import app.http.TextTask

import yo.lib.mp.model.YoModel

class CapabilitiesLoadTask
(private val baseUrl: String, private val user: String, private val password: String) : CompositeTask() {
    // Set only once a token is available; capabilities are attached to it afterwards.
    var result: CapabilitiesLoadTaskResult? = null
        private set

    private fun handleAuthTaskFinish(task: JsonPostTask) {
        val error: Exception? = task.error
        Log2.i("YoRadar", "handleAuthTaskFinish error=$error, response empty=${(task.response == null || task.response?.isEmpty() == true)}")
        if (task.error != null) {
            return
        }
        val response: String? = task.response
        if (response == null || response.isEmpty()) {
            return
        }
        val obj: JsonElement = JsonUtil.parse(response)!!
        val authenticationData: AuthenticationData? = AuthenticationData.parseJson(obj)
        if (authenticationData == null || authenticationData.accessToken == null || authenticationData.accessToken?.isEmpty() == true) {
            Log2.i("YoRadar", "auth token missing")
            return
        }
        // Stamped with the local time so that later runs have a reference point for the token's
        // age.
        authenticationData.timestamp = App.getTimeMs()
        // requestCapabilities reads this value for the Authorization header, so it must be set
        // before that call.
        authenticationData.authHeaderValue = "Bearer " + authenticationData.accessToken
        result = CapabilitiesLoadTaskResult(authenticationData, null)
        requestCapabilitiesIfNeeded()
    }

    private fun handleCapsTaskFinish(task: TextTask) {
        val error: RsError? = this.error
        Log2.i("YoRadar", "handleCapsTaskFinish error=" + error + ", response empty=" + (task.text == null || task.text?.isEmpty() == true))
        if (task.error != null) {
            return
        }
        val response: String? = task.text
        if (response == null || response.isEmpty()) {
            Log2.i("YoRadar", "handleCapsTaskFinish response null or empty")
            return
        }
        val obj: JsonElement = JsonUtil.parse(response)!!
        val capabilitiesData: CapabilitiesData = CapabilitiesData.parseJson(obj) ?: run {
            Log2.i("YoRadar", "handleCapsTaskFinish invalid json")
            return
        }
        // Stamped with the local time so that requestCapabilitiesIfNeeded can judge the age of
        // this cached copy on later runs.
        result?.capabilities = Capabilities(capabilitiesData, App.getTimeMs())
    }

    private fun requestAuthToken() {
        Log2.i("YoRadar", "requestAuthToken")
        val url: String = RadarServer.buildAuthUrl(baseUrl, user, password)
        val task = TaskFactory.createJsonPostTask(url, "")
        task.onFinishSignal.add { handleAuthTaskFinish(task) }
        add(task)
    }

    private fun requestCapabilities() {
        Log2.i("YoRadar", "requestCapabilities")
        val url: String = RadarServer.buildCapabilitiesUrl(baseUrl)
        val task: TextTask = TaskFactory.createTextTask(url)
        // checkNotNull throws IllegalStateException if no header value exists; both callers assign
        // result first, which keeps this satisfied.
        task.headers = mapOf("Authorization" to checkNotNull(result?.authenticationData?.authHeaderValue))
        task.onFinishSignal.once { handleCapsTaskFinish(task) }
        add(task)
    }

    private fun requestCapabilitiesIfNeeded() {
        val capabilities: Capabilities? = YoModel.radar.capabilities
        // The cache is reused while its age is below the timeout. With timestamp 1000, now 1500
        // and a 600 ms timeout, the age is 500 and the cache is reused; at now 1700 the age is 700
        // and a fetch follows.
        if (null != capabilities && App.getTimeMs() - capabilities.timestamp < YoModel.radar.capabilitiesExpiredTimeoutMs) {
            Log2.i("YoRadar", "using cached capabilities ...")
            result?.capabilities = capabilities
            return
        }
        requestCapabilities()
    }

    override fun doInit() {
        if (YoModel.radar.isAuthenticationDatValid) {
            Log2.i("YoRadar", "using cached token ...")
            result = CapabilitiesLoadTaskResult(YoModel.radar.authenticationData, null)
            requestCapabilitiesIfNeeded()
        } else {
            requestAuthToken()
        }
    }
}
