/*
 * Inflates OverflowMenuAdapter rows with getView into a FrameLayout parent. One item has a label
 * and an emoji, the other is a separator, and the test checks which text views each row has and
 * what they show.
 */
package app.debug

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.menu.MenuItem2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.app.R

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OverflowMenuAdapterTest {

    @Test
    fun rowsShowTheItemsLabelOrEmojiAndSeparatorsHaveNoText() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The emoji is set after construction.
        val football = MenuItem2("football", null, "Football").apply { emoji = "\u26BD" }
        val separator = MenuItem2("separator", 1, null, null)
        val adapter = OverflowMenuAdapter(activity, listOf(football, separator))
        val parent = FrameLayout(activity)

        val row = adapter.getView(0, null, parent)
        assertEquals("Football", row.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("\u26BD", row.findViewById<TextView>(R.id.emoji).text.toString())
        // For this item, the icon view is hidden with GONE.
        assertEquals(View.GONE, row.findViewById<View>(R.id.icon).visibility)

        // The separator's row layout has no title view at all, so findViewById returns null.
        assertNull(adapter.getView(1, null, parent).findViewById<TextView>(R.id.title))
    }
}
