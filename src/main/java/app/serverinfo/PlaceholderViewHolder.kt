/*
 * Holds one placeholder row's view; binding sets nothing on it.
 */
package app.serverinfo

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class PlaceholderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind() {
    }
}
