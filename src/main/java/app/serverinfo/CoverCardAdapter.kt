/*
 * Serves exactly one header card, whose holder is built once, marked unrecyclable and returned
 * from every onCreateViewHolder call. The header binds only once until resetHeader clears the flag
 * and asks for a partial rebind of position 0, which lets the holder rebuild its layout.
 */
package app.serverinfo

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import yo.app.R
import views.ViewUtils

class CoverCardAdapter(private val viewHolderCallback: CoverHeaderViewHolder.HeaderViewCallback):
        RecyclerView.Adapter<CoverHeaderViewHolder>() {
    private var header: CoverHeaderViewHolder? = null
    private var headerView: View? = null
    private var headerBound = false

    override fun getItemId(position: Int): Long {
        // Stable ids equal the position, so the single item always has id 0.
        return position.toLong()
    }
    override fun getItemCount(): Int = 1

    override fun onBindViewHolder(holder: CoverHeaderViewHolder, position: Int) {
        // Binding only after a reset avoids rebuilding the header and firing onHeaderReady on
        // every layout pass.
        if (!headerBound) {
            headerBound = true
            holder.bind()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CoverHeaderViewHolder {
        if (headerView == null) {
            headerView = ViewUtils.layoutInflater(parent).inflate(R.layout.si_header, parent, false)
            val holder = CoverHeaderViewHolder(checkNotNull(headerView), viewHolderCallback)
            holder.setIsRecyclable(false)
            header = holder
        }
        return header ?: error("Required value was null.")
    }

    override fun onViewRecycled(holder: CoverHeaderViewHolder) {
        holder.setCallback(null)
        super.onViewRecycled(holder)
    }

    fun resetHeader() {
        headerBound = false
        notifyItemChanged(0, Unit)
    }
}
