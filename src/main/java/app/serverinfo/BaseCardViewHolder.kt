/*
 * Abstract card holder; each subclass fills its item view in bind.
 */
package app.serverinfo

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class BaseCardViewHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView){

    abstract fun bind()
}
