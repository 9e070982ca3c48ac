/*
 * Binds a native banner ad into a suggestion row by handing the row's view and the ad id to the
 * shared banner controller, and asks the controller to stop that id when stop is called. The row
 * is marked expanded from construction, keeps selection as a plain flag, and throws if asked to
 * change drag state.
 */
package search

import ads.NativeBannerController
import android.view.View
import app.core.BannerAdInfo
import app.core.SuggestionItem
import app.log.Logger

class BannerItemViewHolder(itemView: View, private val bannerViewController: NativeBannerController) : SuggestionViewHolder<SuggestionItem>(itemView) {
    companion object {
        private var logEnabled = true
    }

    /**
     * Set only by bindBanner, so calling stop before any bind throws because this lateinit is
     * still uninitialized.
     */
    private lateinit var bannerAdId: String
    private fun log(s: String?) {
        if (logEnabled) {
            Logger.log("BannerItemViewHolder", "$this : $s")
        }
    }

    init {
        this.expanded = true
    }

    override fun bind(position: Int, item: SuggestionItem) {
        bindBanner(position, item as BannerAdInfo)
    }

    fun bindBanner(position: Int, item: BannerAdInfo) {
        // Throws IllegalStateException when the ad has no id, before anything is stored or handed
        // to the controller.
        val bannerAdId = checkNotNull(item.bannerAdId)
        this.bannerAdId = bannerAdId
        bannerViewController.bindView(bannerAdId, itemView)
    }

    private var selected = false
    override fun isSelected(): Boolean {
        return selected
    }

    override fun setSelected(selected: Boolean) {
        this.selected = selected
    }

    fun stop() {
        log("stop")
        bannerViewController.stop(bannerAdId)
    }

    override fun setDragging(dragging: Boolean) {
        throw IllegalStateException("Not available")
    }
}
