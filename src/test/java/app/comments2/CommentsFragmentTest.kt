package app.comments2

import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.auth.google.CommentAdapterItem
import app.common.AppContext
import app.http.HttpClientHolder
import okhttp3.Dns
import okhttp3.OkHttpClient
import org.junit.After
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import comments.CommentsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.StandInServer
import yo.lib.mp.model.options.GeneralSettings
import yo.app.R
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CommentsFragmentTest {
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
        server.stop()
    }

    @Test
    fun landscapeCommentsAreListedAsThreads() {
        val ann = server.comments.addCommenter("Ann")
        val bob = server.comments.addCommenter("Bob")
        val first = server.comments.addComment(ann, "/l/abc", "Nice sky")!!
        server.comments.addComment(bob, "/l/abc", "Agreed", first)
        server.comments.addComment(bob, "/l/abc", "Cold today")

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val parent = Fragment()
        activity.supportFragmentManager.beginTransaction().add(parent, "card").commitNow()
        val fragment = CommentsFragment.newInstance("abc", null)
        parent.childFragmentManager.beginTransaction().add(fragment, "CommentsFragment").commitNow()
        val adapter = CommentsAdapter()
        fragment.setUp(RecyclerView(activity), adapter)
        val deadline = System.currentTimeMillis() + 10000
        while (adapter.itemCount == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }

        val rows = (0 until adapter.itemCount).map { adapter.getItem(it) as CommentAdapterItem }
        assertEquals(listOf("Nice sky", "Cold today"), rows.map { it.comment.message.toString() })
        // each top-level comment heads its own node; the reply waits behind "show more"
        assertEquals(2, adapter.getCount())
        assertTrue(rows[0].group != null && rows[0].comment.hasPending)
    }

    @Test
    fun showMoreLoadsTheRepliesUnderTheirComment() {
        val ann = server.comments.addCommenter("Ann")
        val bob = server.comments.addCommenter("Bob")
        val first = server.comments.addComment(ann, "/l/abc", "Nice sky")!!
        server.comments.addComment(bob, "/l/abc", "Agreed", first)

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val parent = Fragment()
        activity.supportFragmentManager.beginTransaction().add(parent, "card").commitNow()
        val fragment = CommentsFragment.newInstance("abc", null)
        parent.childFragmentManager.beginTransaction().add(fragment, "CommentsFragment").commitNow()
        val list = RecyclerView(activity)
        list.layoutManager = LinearLayoutManager(activity)
        val adapter = CommentsAdapter()
        list.adapter = adapter
        fragment.setUp(list, adapter)
        waitFor { adapter.itemCount > 0 }
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)

        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.show_more)!!.performClick()
        waitFor { adapter.itemCount == 2 }

        val reply = adapter.getItem(1) as CommentAdapterItem
        assertEquals("Agreed", reply.comment.message.toString())
        assertEquals(2, reply.collectionLevel)
        assertFalse((adapter.getItem(0) as CommentAdapterItem).comment.hasPending)
    }

    @Test
    fun aPostedCommentShowsAtTheTopOfTheList() {
        val ann = server.comments.addCommenter("Ann")
        server.comments.addComment(ann, "/l/abc", "Nice sky")

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val parent = Fragment()
        activity.supportFragmentManager.beginTransaction().add(parent, "card").commitNow()
        val fragment = CommentsFragment.newInstance("abc", null)
        parent.childFragmentManager.beginTransaction().add(fragment, "CommentsFragment").commitNow()
        val adapter = CommentsAdapter()
        fragment.setUp(RecyclerView(activity), adapter)
        val viewModel = ViewModelProvider(parent).get(CommentsViewModel::class.java)
        waitFor { adapter.itemCount > 0 }
        // the sign-in stand-in makes a commenter of any access token
        viewModel.signInWithGoogleToken("access")
        waitFor { viewModel.isLoggedInSignal.value && adapter.itemCount > 0 }

        viewModel.postComment("Cold today")
        waitFor { adapter.itemCount == 2 }

        val rows = (0 until adapter.itemCount).map { (adapter.getItem(it) as CommentAdapterItem).comment.message.toString() }
        assertEquals(listOf("Cold today", "Nice sky"), rows)
        viewModel.signOut()
    }

    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}
