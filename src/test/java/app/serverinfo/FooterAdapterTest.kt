/*
 * Drives FooterAdapter through the ERROR, PROGRESS and DEFAULT load states. It checks how many
 * rows each state shows, which view holder each state creates, and that the retry button reaches
 * the listener set on the adapter.
 */
package app.serverinfo

import android.widget.Button
import android.widget.FrameLayout
import app.data.result.LoadState2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.app.R

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FooterAdapterTest {

    @Test
    fun failedLoadShowsRetryRowThatAsksForReload() {
        val adapter = FooterAdapter()
        var retries = 0
        adapter.setRetryListener(object : RetryViewHolder.OnRetryListener {
            override fun onRetry() {
                retries++
            }
        })
        // No state has been set yet, so the footer shows no row.
        assertEquals(0, adapter.itemCount)

        adapter.setState(LoadState2.ERROR)
        assertEquals(1, adapter.itemCount)
        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        val holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(0))
        assertTrue(holder is RetryViewHolder)
        // Bound before the click, as a list would bind the row before showing it.
        adapter.onBindViewHolder(holder, 0)
        holder.itemView.findViewById<Button>(R.id.retry)!!.performClick()
        assertEquals(1, retries)

        adapter.setState(LoadState2.PROGRESS)
        assertTrue(adapter.onCreateViewHolder(parent, adapter.getItemViewType(0)) is EmptyCardViewHolder)
        // DEFAULT drops the row again, so of the states used here only ERROR and PROGRESS show
        // one.
        adapter.setState(LoadState2.DEFAULT)
        assertEquals(0, adapter.itemCount)
    }
}
