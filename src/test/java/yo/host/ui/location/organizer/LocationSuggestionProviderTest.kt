package yo.host.ui.location.organizer

import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.common.App
import app.common.AppContext
import app.http.HttpClientHolder
import okhttp3.Dns
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllerRegistry
import stubs.server.StandInServer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.server.YoServer
import java.net.InetAddress

/** The system search asks the suggestion provider for a typed name and gets the locations found. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocationSuggestionProviderTest {
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val controller = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.mainThreadController = controller
        ThreadControllerRegistry.registerController(controller, Thread.currentThread())
        App.glThreadController = controller
        server = StandInServer(0).start()
        HttpClientHolder.client = OkHttpClient.Builder().dns(object : Dns {
            override fun lookup(hostname: String) = listOf(InetAddress.getLoopbackAddress())
        }).build()
        GeneralSettings.userRootDomain = server.rootDomain
        YoServer.instantiate("android1", "test")
        YoServer.locationServerName = YoModel.LOCATION_SERVER_NAME1
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun query(text: String): List<List<String>> {
        val provider = Robolectric.setupContentProvider(GlobalLocationSuggestionProvider::class.java, "yo.app.search.global")
        val cursor = checkNotNull(provider.query(Uri.parse("content://yo.app.search.global/search_suggest_query/$text"), null, null, null, null))
        val rows = ArrayList<List<String>>()
        while (cursor.moveToNext()) {
            rows.add(listOf(cursor.getString(1), cursor.getString(2), cursor.getString(3)))
        }
        return rows
    }

    @Test
    fun typedNameGivesTheLocationsFound() {
        val rows = query("lond")
        assertEquals(listOf("London"), rows.map { it[0] })
        assertEquals("United Kingdom", rows[0][1])
    }

    @Test
    fun unknownNameGivesTheNothingFoundRow() {
        val rows = query("zzzz")
        assertEquals(listOf("error"), rows.map { it[2] })
    }

    @Test
    fun shortTextAsksNothing() {
        assertEquals(emptyList<List<String>>(), query("lo"))
    }
}
