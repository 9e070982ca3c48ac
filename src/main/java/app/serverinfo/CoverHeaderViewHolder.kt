/*
 * Holds a header container that bind empties and refills with a portrait or landscape layout, then
 * passes the result to the callback. The adapter clears the callback when the holder is recycled,
 * so a later bind still inflates but notifies no one.
 */
package app.serverinfo

import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import yo.app.R
import app.common.AppContext
import app.state.Devices
import views.ViewUtils

class CoverHeaderViewHolder(itemView: View, private var callback: HeaderViewCallback?): RecyclerView.ViewHolder(itemView) {
    interface HeaderViewCallback {
        fun onHeaderReady(view: View)
    }

    private val context: Context = AppContext.getContext()

    private val isPortraitLayout: Boolean
        get() {
            // Tablets and large screens always get the portrait layout; phones follow the current
            // orientation.
            return Devices.isTablet() ||
                    Devices.isLargeScreen() || context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        }

    fun bind() {
        val viewGroup = itemView as ViewGroup
        viewGroup.removeAllViews()
        val layoutId = if (isPortraitLayout) R.layout.si_header_portrait else R.layout.si_header_landscape
        // With attachToRoot true, inflate returns the container itself, so the callback receives
        // itemView.
        val headerView = ViewUtils.layoutInflater(viewGroup).inflate(layoutId, viewGroup, true)
        callback?.onHeaderReady(headerView)
    }

    fun setCallback(callback: HeaderViewCallback?) {
        this.callback = callback
    }
}
