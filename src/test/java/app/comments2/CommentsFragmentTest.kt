package app.comments2

import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.auth.google.CommentAdapterItem
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import comments.CommentsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.StandInServerRule
import yo.app.R

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CommentsFragmentTest {
    @get:Rule
    val rule = StandInServerRule()

    @Test
    fun landscapeCommentsAreListedAsThreads() {
        // Two commenters: Ann writes the top-level "Nice sky", and Bob writes a reply to it
        // (passed as the fourth argument) and a second top-level comment.
        val ann = rule.server.comments.addCommenter("Ann")
        val bob = rule.server.comments.addCommenter("Bob")
        // addComment returns a nullable comment, and the reply below needs it as its parent.
        val first = rule.server.comments.addComment(ann, "/l/abc", "Nice sky")!!
        rule.server.comments.addComment(bob, "/l/abc", "Agreed", first)
        rule.server.comments.addComment(bob, "/l/abc", "Cold today")

        val adapter = CommentsAdapter()
        openComments(adapter)

        // Every adapter position is cast to CommentAdapterItem, so a row of any other type fails
        // the test with a cast error.
        val rows = (0 until adapter.itemCount).map { adapter.getItem(it) as CommentAdapterItem }
        // comments made in the same millisecond may come in either order
        assertEquals(setOf("Nice sky", "Cold today"), rows.map { it.comment.message.toString() }.toSet())
        // each top-level comment heads its own node; the reply waits behind "show more"
        assertEquals(2, adapter.getCount())
        // single() throws if no row, or more than one row, carries this message.
        val sky = rows.single { it.comment.message.toString() == "Nice sky" }
        // The reply is not listed yet: its parent row has a group and reports pending replies.
        assertTrue(sky.group != null && sky.comment.hasPending)
    }

    @Test
    fun showMoreLoadsTheRepliesUnderTheirComment() {
        val ann = rule.server.comments.addCommenter("Ann")
        val bob = rule.server.comments.addCommenter("Bob")
        val first = rule.server.comments.addComment(ann, "/l/abc", "Nice sky")!!
        rule.server.comments.addComment(bob, "/l/abc", "Agreed", first)

        val adapter = CommentsAdapter()
        // The list gets a LinearLayoutManager here, because the default list from openComments has
        // none and would never create row views to click.
        lateinit var list: RecyclerView
        openComments(adapter) { activity ->
            list = RecyclerView(activity)
            list.layoutManager = LinearLayoutManager(activity)
            list.adapter = adapter
            list
        }
        // An exact 480 x 800 measure and layout make the RecyclerView bind its rows, so
        // findViewHolderForAdapterPosition below finds a holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)

        // Row 0 is "Nice sky", the only top-level comment, and its show_more button asks for the
        // reply.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.show_more)!!.performClick()
        // Two rows means one parent plus the one reply inserted under it.
        waitFor { adapter.itemCount == 2 }

        val reply = adapter.getItem(1) as CommentAdapterItem
        assertEquals("Agreed", reply.comment.message.toString())
        // The loaded reply sits at collection level 2.
        assertEquals(2, reply.collectionLevel)
        // Once its replies are loaded, the parent no longer reports pending ones.
        assertFalse((adapter.getItem(0) as CommentAdapterItem).comment.hasPending)
    }

    @Test
    fun aPostedCommentShowsAtTheTopOfTheList() {
        val ann = rule.server.comments.addCommenter("Ann")
        rule.server.comments.addComment(ann, "/l/abc", "Nice sky")

        val adapter = CommentsAdapter()
        // The view model comes from the parent fragment's store.
        val viewModel = ViewModelProvider(openComments(adapter)).get(CommentsViewModel::class.java)
        // the sign-in stand-in makes a commenter of any access token
        viewModel.signInWithGoogleToken("access")
        // Both conditions are needed: the post below expects a signed-in commenter and a loaded
        // list.
        waitFor { viewModel.isLoggedInSignal.value && adapter.itemCount > 0 }

        viewModel.postComment("Cold today")
        // One seeded comment plus the posted one gives two rows.
        waitFor { adapter.itemCount == 2 }

        val rows = (0 until adapter.itemCount).map { (adapter.getItem(it) as CommentAdapterItem).comment.message.toString() }
        // The list is in order, so the new comment comes before the older one.
        assertEquals(listOf("Cold today", "Nice sky"), rows)
        viewModel.signOut()
    }

    @Test
    fun aCommentPostedWhileSignedOutIsSentAfterTheHuaweiSignIn() {
        val ann = rule.server.comments.addCommenter("Ann")
        rule.server.comments.addComment(ann, "/l/abc", "Nice sky")

        val adapter = CommentsAdapter()
        // No sign-in happens before the post.
        val viewModel = ViewModelProvider(openComments(adapter)).get(CommentsViewModel::class.java)
        // signed out, the post waits for the sign-in (the alternate store's)
        viewModel.postComment("Cold today")
        viewModel.signInWithHuawei("access")
        // Reaching two rows after the Huawei sign-in shows the post made while signed out was sent
        // and listed.
        waitFor { viewModel.isLoggedInSignal.value && adapter.itemCount == 2 }

        val rows = (0 until adapter.itemCount).map { (adapter.getItem(it) as CommentAdapterItem).comment.message.toString() }
        assertEquals(listOf("Cold today", "Nice sky"), rows)
        viewModel.signOut()
    }

    /**
     * Landscape "abc"'s comments in their fragment, under a parent as the card adds them, listed in the view that
     * [list] makes with the activity, once the first ones are in [adapter]. Gives the parent, whose view model the
     * fragment shares.
     */
    private fun openComments(adapter: CommentsAdapter, list: (FragmentActivity) -> RecyclerView = { RecyclerView(it) }): Fragment {
        // setup() takes the activity through create, start and resume, so fragments can be
        // committed to it.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val parent = Fragment()
        // commitNow attaches the parent at once, so its childFragmentManager can take the comments
        // fragment on the next line.
        activity.supportFragmentManager.beginTransaction().add(parent, "card").commitNow()
        val fragment = CommentsFragment.newInstance("abc", null)
        parent.childFragmentManager.beginTransaction().add(fragment, "CommentsFragment").commitNow()
        // The fragment gets its list view, built with the activity, and the adapter the test
        // reads.
        fragment.setUp(list(activity), adapter)
        // On a timeout waitFor returns without failing, so an empty list shows up as a failed
        // assertion in the caller.
        waitFor { adapter.itemCount > 0 }
        return parent
    }

    /**
     * Runs the main looper's queued work, then sleeps 5 ms, until done() holds or 10000 ms pass,
     * and returns silently either way.
     */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}
