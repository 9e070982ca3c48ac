/*
 * Shows one location suggestion row and turns taps on its parts into ItemActions signals. The
 * constructor looks up the row's views once: title, icon and info button must exist, while the
 * rest may be absent from the layout. Because holders are recycled, bindItem resets elevation,
 * listeners and enabled state on every call before applying the new item. Drag state only changes
 * elevation, and selection gates the long-press and icon-touch handlers that call the
 * adapter-supplied onItemClick.
 */
package search

import android.annotation.SuppressLint
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import app.core.SuggestionItem
import app.resources2.DimenIds
import app.resources2.ResIds
import com.google.android.material.button.MaterialButton
import icons.WeatherIconBinder
import search.SearchIcons.getIconRes
import yo.location.ui.mp.search.LocationListItem

class SearchItemViewHolder(
    view: View,
    private val callback: ItemActions,
    expandable: Boolean,
    isSelected: Boolean
) : SuggestionViewHolder<SuggestionItem>(view) {
    private val titleView: TextView
    private val iconView: ImageView
    private val infoButton: View
    private val subtitleView: TextView?
    private val progressBar: ProgressBar?
    private val actionButton: Button?
    private val extraView: View?
    private val detailsContainer: View?
    private val noteView: TextView?
    private var selected = false
    private var dragging = false
    /**
     * Set by the adapter on each bind, and invoked on long press and on icon touch-down of
     * selected rows.
     */
    private var onItemClick: ((SuggestionViewHolder<in SuggestionItem>) -> Unit)? = null
    fun getOnItemClick(): ((SuggestionViewHolder<in SuggestionItem>) -> Unit)? {
        return onItemClick
    }

    fun setOnItemClick(listener: ((SuggestionViewHolder<in SuggestionItem>) -> Unit)?) {
        onItemClick = listener
    }

    init {
        // Swipe starts as the constructor's expandable flag, and the adapter overwrites it from
        // the item on every bind.
        swipeEnabled = expandable
        // The !! makes a layout without title, icon or info_button fail here with a
        // NullPointerException.
        titleView = view.findViewById<TextView>(ResIds.title)!!
        iconView = view.findViewById<ImageView>(ResIds.icon)!!
        infoButton = view.findViewById<View>(ResIds.info_button)!!
        // Optional views stay null when the layout lacks them, and a view of the wrong class
        // throws ClassCastException on these casts.
        actionButton = view.findViewById<View>(ResIds.action_button) as Button?
        subtitleView = view.findViewById<View>(ResIds.location_info) as TextView?
        progressBar = view.findViewById<View>(ResIds.progressbar) as ProgressBar?
        extraView = view.findViewById(ResIds.drag_handle)
        detailsContainer = view.findViewById(ResIds.details_container)
        noteView = view.findViewById<View>(ResIds.note) as TextView?
        this.selected = isSelected
    }

    /**
     * Items of any other type leave the row showing its previous content.
     */
    override fun bind(position: Int, item: SuggestionItem) {
        if (item is LocationListItem) {
            bindItem(position, item)
        }
    }

    /**
     * Raises the row to 16 while it is dragged so it draws above its neighbours, and drops it back
     * to 0 afterwards.
     */
    override fun setDragging(dragging: Boolean) {
        if (dragging) {
            ViewCompat.setElevation(itemView, 16f)
        } else {
            ViewCompat.setElevation(itemView, 0f)
        }
        this.dragging = dragging
    }

    override fun isSelected(): Boolean {
        return selected
    }

    override fun setSelected(selected: Boolean) {
        this.selected = selected
    }

    @SuppressLint("ClickableViewAccessibility")
    fun bindItem(position: Int, item: LocationListItem) {
        // A recycled holder may still carry the raised elevation from an earlier drag.
        ViewCompat.setElevation(itemView, 0f)
        val expanded = item.expanded
        titleView.text = item.secondaryName
        val startIconLoading = item.loading
        // Example: an item of a non-NONE type shows its type icon, but the same item while loading
        // hides it and, in expanded rows, shows the progress bar instead.
        val iconVisible = item.type != LocationListItem.LocationItemType.NONE && !startIconLoading
        iconView.visibility = if (iconVisible) View.VISIBLE else View.GONE
        if (iconVisible) {
            iconView.setImageResource(getIconRes(item.type))

        }
        // Cleared first so a recycled holder keeps no long-press handler from a previously
        // selected item.
        itemView.setOnLongClickListener(null)
        if (item.selected) {
            itemView.setOnLongClickListener { view: View? -> onLongClick(this, this, view) }
        }
        // Re-enabled here because onInfoClick disables the button after one press, until the next
        // bind.
        infoButton.isEnabled = true
        infoButton.visibility = if (item.isGeoLocation) View.VISIBLE else View.GONE
        infoButton.setOnClickListener { view: View -> onInfoClick(this, item, view) }
        // Only airport items get a clickable icon. onIconClick removes this listener, so the icon
        // fires at most once per bind.
        if (iconVisible && item.isAirport) {
            iconView.isEnabled = true
            iconView.setOnClickListener { view: View -> onIconClick(this, item, view) }
        } else {
            iconView.isEnabled = false
            iconView.setOnClickListener(null)
        }
        if (item.selected) {
            iconView.isEnabled = true
            // Reacts on ACTION_DOWN and consumes it, so a selected row responds as soon as the
            // icon is touched. Every other action returns false and is left to other handlers.
            iconView.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    getOnItemClick()?.invoke(this)
                    true
                } else {
                    false
                }
            }
        } else {
            iconView.setOnTouchListener(null)
        }
        itemView.setOnClickListener { view: View -> onItemTap(this, item, view) }
        // TextUtils.isEmpty is true for both null and empty names, so either one hides the
        // subtitle.
        val isDisplayNameVisible = !TextUtils.isEmpty(item.displayName)
        val isDragHandleVisible = expanded && item.isDragHandle
        subtitleView?.visibility = if (isDisplayNameVisible) View.VISIBLE else View.GONE
        if (isDisplayNameVisible) {
            subtitleView?.text = item.displayName
        }
        // Collapsed rows leave the progress bar and action button visibility as the layout or an
        // earlier bind set them.
        if (expanded) {
            progressBar?.visibility = if (startIconLoading) View.VISIBLE else View.GONE
            actionButton?.visibility = if (item.isDragHandle) View.VISIBLE else View.GONE
        }
        if (isDragHandleVisible) {
            // Reached only in expanded rows with a drag handle, so the layout must provide
            // action_button as a MaterialButton or this cast throws.
            val button = actionButton as MaterialButton
            button.setIconResource(getIconRes(item.category))
            button.setIconPadding(itemView.context.resources.getDimensionPixelSize(DimenIds.contentMargin))
            button.text = item.note
            button.setOnClickListener { view: View -> onActionClick(this, item, view) }
        }
        if (detailsContainer != null) {
            // Pinned items show the container even without weather, and weather alone shows it
            // too. Inside it, the text and icon follow the weather and the pin progress follows
            // the pin.
            val detailsVisible = item.isPinned || item.weatherInfo != null
            detailsContainer.visibility = if (detailsVisible) View.VISIBLE else View.GONE
            val weatherInfo = item.weatherInfo
            val weatherVisible = weatherInfo != null
            // These !! lookups require weather_text, icon and pin_progress inside any layout that
            // has details_container.
            val weatherTextView = detailsContainer.findViewById<TextView>(ResIds.weather_text)!!
            weatherTextView.visibility = if (weatherVisible) View.VISIBLE else View.GONE
            val weatherIcon = detailsContainer.findViewById<ImageView>(ResIds.icon)!!
            weatherIcon.visibility = if (weatherVisible) View.VISIBLE else View.GONE
            if (weatherInfo != null) {
                weatherTextView.text = weatherInfo.text
                // the badge's icon index is an offset from the first weather icon resource
                weatherIcon.setImageResource(WeatherIconBinder.getBaseIconId() + weatherInfo.iconId)
            }
            val pinProgress = detailsContainer.findViewById<ProgressBar>(ResIds.pin_progress)!!
            pinProgress.visibility = if (item.isPinned) View.VISIBLE else View.GONE
        }
        // Hidden when the layout has no note view or the item has no tooltip.
        val noteVisible = noteView != null && item.tooltip != null
        noteView?.visibility = if (noteVisible) View.VISIBLE else View.GONE
        if (noteVisible) {
            noteView?.text = item.tooltip
        }
    }

    /**
     * Returns true so the long press is consumed and no click follows it.
     */
    private fun onLongClick(holder: SearchItemViewHolder, viewHolder: SearchItemViewHolder, view: View?): Boolean {
        holder.onItemClick?.invoke(viewHolder)
        return true
    }

    /**
     * Disables the button before dispatching, so repeated taps cannot send more press events until
     * the next bind.
     */
    private fun onInfoClick(holder: SearchItemViewHolder, item: LocationListItem, view: View) {
        holder.infoButton.isEnabled = false
        holder.callback.dispatchPress(view, item)
    }

    private fun onIconClick(holder: SearchItemViewHolder, item: LocationListItem, view: View?) {
        holder.iconView.setOnClickListener(null)
        holder.callback.dispatchRemove(item)
    }

    /**
     * A tap anywhere on the row sends the item on the delete signal.
     */
    private fun onItemTap(holder: SearchItemViewHolder, item: LocationListItem, view: View?) {
        holder.callback.dispatchDelete(item)
    }

    /**
     * The action button of an expanded drag-handle row sends the item on the info signal.
     */
    private fun onActionClick(holder: SearchItemViewHolder, item: LocationListItem, view: View?) {
        holder.callback.dispatchInfo(item)
    }

}
