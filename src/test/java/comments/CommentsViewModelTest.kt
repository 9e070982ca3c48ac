package comments

import android.os.Looper
import app.data.result.LoadState2
import app.util.Bundle2
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.StandInServerRule

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CommentsViewModelTest {
    @get:Rule
    val rule = StandInServerRule()

    @Test
    fun landscapeCommentsLoadAsThreads() {
        val ann = rule.server.comments.addCommenter("Ann")
        val bob = rule.server.comments.addCommenter("Bob")
        val first = rule.server.comments.addComment(ann, "/l/abc", "Nice sky")!!
        rule.server.comments.addComment(bob, "/l/abc", "Agreed", first)
        rule.server.comments.addComment(bob, "/l/other", "Elsewhere")

        val viewModel = CommentsViewModel()
        // The shortId abc selects the comments stored under /l/abc.
        viewModel.initWithArguments(Bundle2(mapOf("shortId" to "abc")))
        val deadline = System.currentTimeMillis() + 10000
        // Loading is asynchronous, so the main looper is idled every 5 ms until comments arrive or
        // 10 seconds pass.
        while (viewModel.comments.value == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }

        val comments = viewModel.comments.value!!
        assertEquals(LoadState2.DEFAULT, viewModel.viewState.value)
        // The reply Agreed is not in the top-level list, and Elsewhere belongs to another
        // landscape, so one message remains; totalCount is expected to count that one.
        assertEquals(listOf("Nice sky"), comments.map { it.message.toString() })
        assertEquals("Ann", comments[0].author.getName())
        assertEquals(1, viewModel.limits.totalCount)
    }

    @Test
    fun replyIsAddedUnderAFixedSizeList() {
        val first = LogEntry()
        // listOf(first) cannot be added to, so addChild has to build a new list rather than append
        // in place; the reply ends up after the existing child.
        val parent = LogEntry().apply { children = listOf(first) }
        val reply = LogEntry()
        parent.addChild(reply)
        assertEquals(listOf(first, reply), parent.children)
    }
}
