/*
 * Declares a list row of view type 6 whose bind and release do nothing, so it shows only its
 * inflated layout.
 */
package app.landscape.view

import ads.NativeBannerController
import android.view.View
import app.pritavan.CategoryItem
import viewholders.BaseViewHolder

class BannerViewHolder(itemView: View, bannerController: NativeBannerController) :
    BaseViewHolder(itemView) {

    override val viewType = 6

    override fun bind(row: Int, categoryViewItem: CategoryItem) {
    }

    fun release() {
    }
}
