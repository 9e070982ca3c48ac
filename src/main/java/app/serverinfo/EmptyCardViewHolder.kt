/*
 * Card holder whose bind does nothing and leaves its view as inflated.
 */
package app.serverinfo

import android.view.View

class EmptyCardViewHolder(itemView: View): BaseCardViewHolder(itemView) {
    override fun bind() {
    }
}
