/*
 * Binds the error footer row: it hides the divider and message, labels the button with the
 * localized "Retry" text, and forwards clicks to the listener given at construction. When that
 * listener is null, a click does nothing.
 */
package app.serverinfo

import android.view.View
import android.widget.Button
import app.res.ServerInfoIds
import app.locale.Localizer
import views.ViewUtils

class RetryViewHolder(
    itemView: View,
    private val retryListener: OnRetryListener?
) : BaseCardViewHolder(itemView) {
    interface OnRetryListener {
        fun onRetry()
    }

    override fun bind() {
        ViewUtils.setVisible(itemView.findViewById<View>(ServerInfoIds.divider)!!, false)
        ViewUtils.setVisible(itemView.findViewById<View>(ServerInfoIds.message)!!, false)
        val retryButton = itemView.findViewById<Button>(ServerInfoIds.retry)!!
        retryButton.text = Localizer.get("Retry")
        retryButton.setOnClickListener { view -> onRetryClicked(view) }
    }

    private fun onRetryClicked(view: View) {
        retryListener?.onRetry()
    }
}
