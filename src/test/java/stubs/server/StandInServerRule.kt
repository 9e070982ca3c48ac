package stubs.server

import app.common.AppContext
import app.http.HttpClientHolder
import okhttp3.Dns
import okhttp3.OkHttpClient
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.server.YoServer
import java.net.InetAddress

/**
 * The setup the server tests share: the app's context with its main-thread controller (also the GL one), the stand-in
 * server on a free port (on [clock]), an HTTP client for which every host is this machine, spoken to in plain http, and the app's
 * servers pointed at it.
 */
class StandInServerRule(private val clock: () -> Long = { System.currentTimeMillis() }) : ExternalResource() {
    lateinit var server: StandInServer

    override fun before() {
        AppContext.init("test", RuntimeEnvironment.getApplication())
        server = StandInServer(0, clock).start()
        pointAppAtServer()
    }

    /** Points the app at the stand-in server again, after the app's own model load has set its client and servers. */
    fun pointAppAtServer() {
        HttpClientHolder.client = OkHttpClient.Builder().dns(object : Dns {
            override fun lookup(hostname: String) = listOf(InetAddress.getLoopbackAddress())
        }).addInterceptor { chain ->
            val request = chain.request()
            chain.proceed(request.newBuilder().url(request.url.newBuilder().scheme("http").build()).build())
        }.build()
        GeneralSettings.userRootDomain = server.rootDomain
        YoServer.instantiate("android1", "test")
        YoServer.locationServerName = YoModel.LOCATION_SERVER_NAME1
    }

    override fun after() {
        server.stop()
    }
}
