/*
 * Feeds the suggestion list to a RecyclerView, choosing a banner or location row per item and
 * reading the items from the ItemsSource on every call. View types from getItemViewType pick the
 * layout and starting flags in onCreateViewHolder. onBindViewHolder then applies the item's
 * selection, swipe flag and click listener before binding. Bound banner holders are kept by
 * position so releaseHolders can stop their ads.
 */
package search

import ads.NativeBannerController
import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.core.BannerAdInfo
import app.core.SuggestionItem
import app.weather.ui.LayoutRes
import yo.location.ui.mp.search.LocationListItem

class SuggestionAdapter(
    private val myCallback: ItemActions,
    private val myNativeBannerViewController: NativeBannerController,
    private val myItemProvider: ItemsSource) : RecyclerView.Adapter<SuggestionViewHolder<in SuggestionItem>>() {

    /**
     * Keyed by adapter position. Entries are removed only by releaseHolders, and a rebind at the
     * same position replaces the earlier holder.
     */
    private val bannerHolders = android.util.SparseArray<BannerItemViewHolder>()
    /**
     * Passed to every location holder on bind, and called on long press and icon touch of selected
     * rows.
     */
    var holderListener: ((SuggestionViewHolder<in SuggestionItem>) -> Unit)? = null


    private fun forEachBannerHolder(action: (BannerItemViewHolder) -> Unit) {
        val size = bannerHolders.size()
        for (i in 0 until size) {
            val key = bannerHolders.keyAt(i)
            val item = bannerHolders.get(key)
            if (item != null) {
                action(item)
            }
        }
    }

    override fun getItemViewType(pos: Int): Int {
        val item = myItemProvider.getItems()[pos]
        return if (item is LocationListItem) {
            // 0: expanded, 2: suggested, 1: regular location
            when {
                item.expanded -> 0
                item.isSuggested -> 2
                else -> 1
            }
        } else if (item is BannerAdInfo) {
            ITEM_TYPE_BANNER
        } else {
            // Any item that is neither a location nor a banner throws here, before a holder is
            // created.
            throw IllegalArgumentException("Unknown item type $item")
        }
    }

    fun releaseHolders() {
        // Stops each tracked ad before forgetting its holder.
        forEachBannerHolder { it.stop() }
        bannerHolders.clear()
    }

    override fun onBindViewHolder(holder: SuggestionViewHolder<in SuggestionItem>, position: Int) {
        (holder as? SearchItemViewHolder)?.let {
            // Selection and swipe come from the item here, overriding whatever the holder was
            // built with.
            it.setOnItemClick(holderListener)
            val item = myItemProvider.getItems()[position]
            holder.setSelected(item.selected)
            holder.swipeEnabled = item.swipeEnabled
        }
        holder.bind(position, myItemProvider.getItems()[position])
        (holder as? BannerItemViewHolder)?.let {
            bannerHolders.put(position, it)
        }
    }

    @Suppress("USELESS_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestionViewHolder<SuggestionItem> {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        if (viewType == ITEM_TYPE_BANNER) {
            val bannerView = inflater.inflate(LayoutRes.search_banner_item, parent, false)
            return BannerItemViewHolder(bannerView, myNativeBannerViewController) as SuggestionViewHolder<SuggestionItem>
        }

        // Type 1 rows start swipeable and selected, while types 0 and 2 start with neither, and
        // only type 0 uses the expanded layout. These starting flags are replaced on bind.
        val expanded = viewType == 1
        val expandable = viewType == 1
        val resId = if (viewType == 0) LayoutRes.search_item_expanded else LayoutRes.search_item
        val itemView = inflater.inflate(resId, parent, false)
        return  SearchItemViewHolder(itemView, myCallback, expandable, expanded) as SuggestionViewHolder<SuggestionItem>
    }

    override fun getItemCount(): Int {
        return myItemProvider.getItems().size
    }

    companion object {
        const val ITEM_TYPE_BANNER = 3
    }
}
