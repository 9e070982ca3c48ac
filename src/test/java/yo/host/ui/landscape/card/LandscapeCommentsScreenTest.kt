package yo.host.ui.landscape.card

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import app.auth.google.CommentAdapterItem
import app.comments2.CommentsAdapter
import app.common.Task2
import app.host.YoHost
import app.landscape.importer.LandscapeBundleFactory
import app.pritavan.LandscapeItem
import bundle.BundleConverter
import comments.CommentsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServerRule
import yo.app.R
import yo.lib.mp.model.landscape.LandscapeServer

/**
 * A landscape's card lists its comments from the server; signed in by its login button, comments posted in its
 * comment box head the list (an empty one can't be sent), and a reply goes under the comment replied to.
 */
@RunWith(RobolectricTestRunner::class)
class LandscapeCommentsScreenTest {
    @get:Rule
    val rule = StandInServerRule()

    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun commentPostedOnTheCardAfterSignInIsListed() {
        val ann = rule.server.comments.addCommenter("Ann")
        rule.server.comments.addComment(ann, "/l/640", "Nice sky")
        // the app loads, then speaks plain http to the stand-in server
        YoHost.instance.launchListener.schedule(object : Task2 { override fun run() {} })
        waitFor { YoHost.instance.launchListener.isIdle }
        rule.pointAppAtServer()
        val item = LandscapeItem("showcase", LandscapeServer.URL + "/l/640")
        item.shortId = "640"
        item.thumbnailUrl = LandscapeServer.URL + "/l/640/thumb.jpg"
        item.isServer = true
        val args = LandscapeBundleFactory.createArguments("gn:3067696", false, item, false, 0, null)
        val intent = Intent(RuntimeEnvironment.getApplication(), LandscapeCardActivity::class.java)
            .putExtras(BundleConverter.toBundle(args.map))
        val card = Robolectric.buildActivity(LandscapeCardActivity::class.java, intent).setup().get()
        val texts = {
            card.window.decorView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            card.window.decorView.layout(0, 0, 1080, 1920)
            // the card's list: its header, then the comments
            val list = card.findViewById<RecyclerView>(R.id.recycler_view)?.adapter as ConcatAdapter?
            val adapter = list?.adapters?.getOrNull(1) as CommentsAdapter?
            (0 until (adapter?.itemCount ?: 0)).map { (adapter!!.getItem(it) as CommentAdapterItem).comment.message.toString() }
        }
        waitFor { texts().isNotEmpty() }
        assertEquals(listOf("Nice sky"), texts())

        val comments = ViewModelProvider(card.supportFragmentManager.findFragmentById(R.id.fragment_container)!!).get(CommentsViewModel::class.java)
        // the card's login button asks the Google sign-in stand-in, whose answer carries a token; the
        // comments server's stand-in makes a commenter of any token
        card.findViewById<View>(R.id.login).performClick()
        val signIn = shadowOf(card).nextStartedActivityForResult
        shadowOf(card).receiveResult(signIn.intent, android.app.Activity.RESULT_OK, Intent().putExtra("idToken", "access"))
        waitFor { comments.isLoggedInSignal.value }
        // the header's comment box posts top-level comments; an empty one can't be sent
        val box = card.findViewById<View>(R.id.new_comment_edit_container)
        fun send(input: View, text: String) {
            input.findViewById<EditText>(R.id.edit).setText(text)
            input.findViewById<View>(R.id.button).performClick()
        }
        box.findViewById<EditText>(R.id.edit).setText(" ")
        assertFalse(box.findViewById<View>(R.id.button).isEnabled)
        send(box, "Sunset colours are great here")
        waitFor { texts().size == 2 }
        send(box, "Cold today")
        waitFor { texts().size == 3 }
        assertEquals(listOf("Cold today", "Sunset colours are great here", "Nice sky"), texts())
        // "Reply" on Ann's comment opens the reply box under the list, addressed to her
        val list = card.findViewById<RecyclerView>(R.id.recycler_view)
        list.findViewHolderForAdapterPosition(3)!!.itemView.findViewById<View>(R.id.reply).performClick()
        val reply = card.findViewById<View>(R.id.send_fragment)
        waitFor { reply.findViewById<TextView>(R.id.to).text.contains("Ann") }
        send(reply, "Agreed")
        waitFor { texts().size == 4 }
        assertEquals(listOf("Cold today", "Sunset colours are great here", "Nice sky", "Agreed"), texts())
        comments.signOut()
    }
}
