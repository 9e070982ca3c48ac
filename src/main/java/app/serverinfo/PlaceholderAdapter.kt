/*
 * Supplies a RecyclerView with a caller-set number of identical rows. Each row is inflated from
 * the server info layout and binds no data, so only the count changes what is shown.
 */
package app.serverinfo

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import yo.app.R
import views.ViewUtils

class PlaceholderAdapter : RecyclerView.Adapter<PlaceholderViewHolder>() {

    /**
     * Starts at 1 so one placeholder row shows before setItemCount is called.
     */
    private var itemCount = 1

    override fun onBindViewHolder(holder: PlaceholderViewHolder, position: Int) {
        holder.bind()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaceholderViewHolder {
        val view = ViewUtils.getLayoutInflater(parent).inflate(R.layout.server_info_view_holder, parent, false)
        return PlaceholderViewHolder(view)
    }

    fun setItemCount(value: Int) {
        itemCount = value
        // A full refresh is used because every row is identical and there is no per-item change to
        // report.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return itemCount
    }

    /**
     * Ids equal positions, so row 0 has id 0 and row 3 has id 3.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
