/*
 * Shows a flat list of ListItem rows in a RecyclerView, picking a layout for each row from the
 * ordinal of its type and building holders for provider, station, loading, error, header and
 * add-custom rows. Clicks inside the holders go out through the nullable callback fields, which
 * the owner sets; while a callback is unset, its click does nothing. The items list is the only
 * source of rows. Selection lives in each item's isSelected flag, and the adapter notifies only
 * the rows whose flag changed. Each bind also reports its item through onStationBound.
 */
package app.weather.ui

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import views.ViewUtils
import views.setVisible
import weather.settings.ErrorListItem
import weather.settings.HeaderItem
import weather.settings.ItemType
import weather.settings.ListItem

class StationListAdapter : RecyclerView.Adapter<ItemViewHolder>() {

    var onPositionSelected: ((position: Int) -> Unit)? = null

    var onStationBound: ((ListItem) -> Unit)? = null
    var onHeaderAction: (() -> Unit)? = null
    var onStationClick: ((position: Int) -> Unit)? = null
    var onAddCustomClick: ((position: Int) -> Unit)? = null
    var onProviderClick: ((HeaderItem) -> Unit)? = null

    val items = mutableListOf<ListItem>()

    /**
     * Matches by identity, so an equal but distinct instance gives -1.
     */
    fun indexOfStation(station: ListItem): Int {
        return items.indexOfFirst { it === station }
    }

    /**
     * Appends after the current rows without clearing them, then redraws the whole list.
     */
    fun addStations(items: List<ListItem>) {
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * The enum ordinal is the view type, so onCreateViewHolder must compare against the same
     * ordinals.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].type.ordinal
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return if (viewType == ItemType.TYPE_PROVIDER.ordinal) {
            val view = ViewUtils.layoutInflater(parent).inflate(LayoutRes.providerItem, parent, false)
            ProviderItemViewHolder(view).apply {
                // The tapped position goes to selectPosition, which keeps a single selected row.
                setClickListener {
                    selectPosition(it)
                }
            }
        } else if (viewType == ItemType.TYPE_STATION.ordinal) {
            val view = ViewUtils.layoutInflater(parent).inflate(LayoutRes.stationItem, parent, false)
            StationViewHolder(view).apply {
                // -1 is RecyclerView.NO_POSITION, which a holder reports when it has no adapter
                // position; such taps are dropped.
                onItemClick = { if (it != -1) onStationClick?.invoke(it) }
            }
        } else if (viewType == ItemType.TYPE_LOADING.ordinal) {
            val view = ViewUtils.layoutInflater(parent).inflate(LayoutRes.loading, parent, false)
            LoadingViewHolder(view)
        } else if (viewType == ItemType.TYPE_ERROR.ordinal) {
            val view = ViewUtils.layoutInflater(parent).inflate(LayoutRes.error, parent, false)
            createErrorHolder(view)
        } else if (viewType == ItemType.TYPE_HEADER.ordinal) {
            val view = ViewUtils.layoutInflater(parent).inflate(LayoutRes.header, parent, false)
            // Padding and content are worked out on every bind, because the row's position decides
            // its top space.
            ItemViewHolder.create(view) { position, item, _ ->
                val start = parent.context.resources.getDimensionPixelSize(Dimens.headerStart)
                val endSpace = parent.context.resources.getDimensionPixelSize(Dimens.rowSpacing)
                // Only the header at position 0 gets rowSpacing on top; every later header gets
                // headerTop instead.
                val isFirst = position == 0
                val topSpace = if (isFirst) {
                    parent.context.resources.getDimensionPixelSize(Dimens.rowSpacing)
                } else {
                    parent.context.resources.getDimensionPixelSize(Dimens.headerTop)
                }
                val bottomSpace = 0
                ViewCompat.setPaddingRelative(view, start, topSpace, endSpace, bottomSpace)
                val titleView = view.requireViewById<TextView>(IdRes.title).apply {
                    typeface = Typeface.DEFAULT_BOLD
                }
                // Throws IllegalStateException if a header-typed row does not hold a HeaderItem.
                check(item is HeaderItem)
                titleView.text = item.title
                view.requireViewById<TextView>(IdRes.button).apply {
                    // The underlined subtitle button is visible only while the header is expanded,
                    // but its click listener is set either way.
                    setVisible(item.expanded)
                    val spannableString = SpannableString(item.subtitle)
                    spannableString.setSpan(UnderlineSpan(), 0, spannableString.length, 0)
                    this.text = spannableString
                    setOnClickListener { onProviderClick?.invoke(item) }

                    // When expanded, the disclosure icon goes on the start side with rowSpacing
                    // padding and an accent tint.
                    if (item.expanded) {
                        val drawable =
                            ContextCompat.getDrawable(view.context, Background.disclosureIcon)
                        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(this, drawable, null, null, null)
                        this.compoundDrawablePadding =
                            view.context.resources.getDimensionPixelSize(Dimens.rowSpacing)
                        TextViewCompat.setCompoundDrawableTintList(
                            this,
                            ColorStateList.valueOf(
                                ContextCompat.getColor(view.context, Colors.accent)
                            )
                        )
                    }
                }
            }
        } else if (viewType == ItemType.TYPE_ADD_CUSTOM_WEATHER_STATION.ordinal) {
            val view = ViewUtils.layoutInflater(parent).inflate(LayoutRes.addCustom, parent, false)
            createAddCustomHolder(view)
        } else {
            // A view type with no branch here fails at creation time.
            throw Error("Not implemented")
        }
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bind(position, items[position])
        // Runs on every bind, including rebinds caused by notifyItemChanged, and for every row
        // type.
        onStationBound?.invoke(items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Unknown items are ignored rather than causing a refresh.
     */
    fun notifyStationChanged(item: ListItem) {
        val index = items.indexOfFirst { it === item }
        if (index == -1) return
        notifyItemChanged(index)
    }

    /**
     * Keeps at most one selected row. Example: row 2 selected, row 5 tapped, so row 2 is cleared
     * and notified, row 5 is set and notified, and onPositionSelected gets 5. Tapping the row that
     * is already selected returns early with no callback.
     */
    private fun selectPosition(position: Int) {
        if (items[position].isSelected) {
            return
        }
        val currentIndex = items.indexOfFirst { it.isSelected }
        if (currentIndex != -1) {
            items[currentIndex].isSelected = false
            notifyItemChanged(currentIndex)
        }
        items[position].isSelected = true
        notifyItemChanged(position)
        if (position >= 0) {
            onPositionSelected?.invoke(position)
        }
    }

    /**
     * The button fires onHeaderAction. require throws IllegalArgumentException if the row is not
     * an ErrorListItem.
     */
    private fun createErrorHolder(view: View): ItemViewHolder {
        return ItemViewHolder.create(view) { _, item, _ ->
            require(item is ErrorListItem)
            view.requireViewById<Button>(IdRes.button).apply {
                setOnClickListener {
                    onHeaderAction?.invoke()
                }
                this.text = item.buttonText
            }
            view.requireViewById<TextView>(IdRes.message).apply {
                this.text = item.title
            }
        }
    }

    private fun createAddCustomHolder(view: View): ItemViewHolder {
        // The click reports the position captured when this row was bound.
        return ItemViewHolder.create(view) { position, item, _ ->
            view.requireViewById<TextView>(IdRes.addCustomText).apply {
                val spannableString = SpannableString(item.title)
                spannableString.setSpan(UnderlineSpan(), 0, spannableString.length, 0)
                this.text = spannableString
                setOnClickListener {
                    onAddCustomClick?.invoke(position)
                }
            }
        }
    }

    /**
     * The loading layout is static, so there is nothing to bind.
     */
    class LoadingViewHolder(view: View) : ItemViewHolder(view) {
        override fun bind(position: Int, item: ListItem) {
        }
    }
}
