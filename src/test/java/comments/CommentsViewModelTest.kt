package comments

import android.os.Looper
import app.common.AppContext
import app.data.result.LoadState2
import app.http.HttpClientHolder
import app.util.Bundle2
import okhttp3.Dns
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.StandInServer
import yo.lib.mp.model.options.GeneralSettings
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CommentsViewModelTest {
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        AppContext.init("test", RuntimeEnvironment.getApplication())
        server = StandInServer(0).start()
        GeneralSettings.userRootDomain = server.rootDomain
        // every host under the root domain is this machine, and the stand-in answers plain http
        HttpClientHolder.client = OkHttpClient.Builder().dns(object : Dns {
            override fun lookup(hostname: String) = listOf(InetAddress.getLoopbackAddress())
        }).addInterceptor { chain ->
            val request = chain.request()
            chain.proceed(request.newBuilder().url(request.url.newBuilder().scheme("http").build()).build())
        }.build()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun landscapeCommentsLoadAsThreads() {
        val ann = server.comments.addCommenter("Ann")
        val bob = server.comments.addCommenter("Bob")
        val first = server.comments.addComment(ann, "/l/abc", "Nice sky")!!
        server.comments.addComment(bob, "/l/abc", "Agreed", first)
        server.comments.addComment(bob, "/l/other", "Elsewhere")

        val viewModel = CommentsViewModel()
        viewModel.initWithArguments(Bundle2(mapOf("shortId" to "abc")))
        val deadline = System.currentTimeMillis() + 10000
        while (viewModel.comments.value == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }

        val comments = viewModel.comments.value!!
        assertEquals(LoadState2.DEFAULT, viewModel.viewState.value)
        assertEquals(listOf("Nice sky"), comments.map { it.message.toString() })
        assertEquals("Ann", comments[0].author.getName())
        assertEquals(1, viewModel.limits.totalCount)
    }
}
