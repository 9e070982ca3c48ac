/*
 * Supplies a footer list of zero or one row for load state: nothing in DEFAULT, otherwise a single
 * row whose view type is the state's ordinal. ERROR builds a retry row and PROGRESS a progress
 * row. Callers switch the row with setState and supply the retry callback with setRetryListener.
 */
package app.serverinfo

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.common.Log2
import app.res.ServerInfoLayouts
import app.data.result.LoadState2
import views.ViewUtils

class FooterAdapter : RecyclerView.Adapter<BaseCardViewHolder>() {
    private var state: LoadState2 = LoadState2.DEFAULT
    private var retryListener: RetryViewHolder.OnRetryListener? = null

    override fun onBindViewHolder(holder: BaseCardViewHolder, position: Int) {
        holder.bind()
    }

    /**
     * Any view type other than ERROR or PROGRESS throws, but DEFAULT never gets here because it
     * yields zero items. The retry listener is read when the holder is created, so it has to be
     * set before an ERROR row first appears.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseCardViewHolder {
        Log2.debug("FooterViewAdapter", "onCreateViewHolder: state=" + viewType)
        val state = LoadState2.fromOrdinal(viewType)
        when (state) {
            LoadState2.ERROR -> {
                val view = ViewUtils.inflater(parent)
                    .inflate(ServerInfoLayouts.error_item_layout, parent, false)
                return RetryViewHolder(view, retryListener)
            }

            LoadState2.PROGRESS -> {
                val view = ViewUtils.inflater(parent)
                    .inflate(ServerInfoLayouts.progress_item_layout, parent, false)
                return EmptyCardViewHolder(view)
            }

            else -> throw IllegalArgumentException("Not implemented")
        }
    }

    fun setState(state: LoadState2) {
        this.state = state
        // Refreshes the whole adapter, since a state change can add, remove or swap the single
        // row.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return if (this.state === LoadState2.DEFAULT) 0 else 1
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return this.state.ordinal
    }

    fun setRetryListener(retryListener: RetryViewHolder.OnRetryListener?) {
        this.retryListener = retryListener
    }
}
