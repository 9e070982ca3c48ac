package app.options.comments

import android.os.Looper
import app.common.AppContext
import app.comments.repo.CommentRepository
import app.http.HttpClientHolder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Dns
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.json.JsonUtil
import stubs.server.StandInServer
import yo.lib.mp.model.options.GeneralSettings
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BlockedCommentersViewModelTest {
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        AppContext.init("test", RuntimeEnvironment.getApplication())
        server = StandInServer(0).start()
        GeneralSettings.userRootDomain = server.rootDomain
        HttpClientHolder.client = OkHttpClient.Builder().dns(object : Dns {
            override fun lookup(hostname: String) = listOf(InetAddress.getLoopbackAddress())
        }).addInterceptor { chain ->
            val request = chain.request()
            chain.proceed(request.newBuilder().url(request.url.newBuilder().scheme("http").build()).build())
        }.build()
    }

    @After
    fun tearDown() {
        // the commenter token is kept for the whole process
        CommentRepository().signOut()
        server.stop()
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(condition())
    }

    @Test
    fun unblockedCommenterLeavesTheList() {
        val repository = CommentRepository()
        val signIn = repository.signInWithGoogleToken("annaccess")
        waitFor { signIn.isFinished }
        assertTrue(signIn.isSuccess)
        val bob = server.comments.addCommenter("Bob")
        val self = JsonUtil.parse(server.comments.handle("commenter/self", emptyMap(), JsonUtil.parse("{\"commenterToken\":\"$bob\"}") as JsonObject).second)
        val bobHex = (self as JsonObject)["commenter"]!!.jsonObject["commenterHex"]!!.jsonPrimitive.content
        assertTrue(repository.requestBlock(bobHex))

        val viewModel = BlockedCommentersViewModel()
        val removed = mutableListOf<Int>()
        viewModel.setListener { if (it.removed) removed.add(it.index) }
        viewModel.initialize(null)
        waitFor { viewModel.commentersState.value?.hasData() == true }
        assertEquals(listOf("Bob"), viewModel.commentersState.value!!.data!!.map { it.name() })

        viewModel.onUnblockClick(0)
        waitFor { removed == listOf(0) }
        assertEquals(emptyList<Any>(), repository.requestBlockedCommenters())
    }
}
