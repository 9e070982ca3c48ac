/*
 * Presents each leanback Row as one inflated search-result item whose label shows the row header
 * item's name, with no header presenter and no default select effect. On bind, a click on the row
 * view goes to the row's OnItemViewClickedListener with the header item, and focus toggles the
 * label's selected state. Each row view holder also gets a LocationSearchPresenter, an
 * ItemBridgeAdapter made at initialization and cleared on unbind, which sends clicks on child item
 * views to that same listener together with the item and the row.
 */
package app.tv.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.Presenter;

import yo.app.R;
import yo.tv.LocationSearchResultTextView;

public class LocationSearchAdapter extends RowPresenter {
    public LocationSearchAdapter() {
        // No separate header view is made; the name is drawn by the label view instead.
        setHeaderPresenter(null);
    }

    /**
     * Focus is mirrored onto the label's selected state, so it is cleared when focus leaves.
     */
    private static void onItemFocusChange(ViewHolder holder, View view, boolean isGainingFocus) {
        LocationSearchViewHolder viewHolder = (LocationSearchViewHolder) holder;
        viewHolder.labelView.setSelected(isGainingFocus);
    }

    /**
     * Does nothing without a listener; otherwise the row holder stands in as both the item and row
     * view holder, with the header item as the item.
     */
    private static void onItemClick(ViewHolder viewHolder, Row row, View view) {
        androidx.leanback.widget.BaseOnItemViewClickedListener listener = viewHolder.getOnItemViewClickedListener();
        if (listener == null) {
            return;
        }
        listener.onItemClicked(viewHolder, row.getHeaderItem(), viewHolder, row);
    }

    @Override
    protected void onUnbindRowViewHolder(ViewHolder holder) {
        LocationSearchViewHolder viewHolder = (LocationSearchViewHolder) holder;
        // The bridge adapter is cleared before the base unbind.
        viewHolder.presenterHolder.clear();
        super.onUnbindRowViewHolder(holder);
    }

    @Override
    protected ViewHolder createRowViewHolder(ViewGroup parent) {
        Context context = parent.getContext();
        // The string equals Context.LAYOUT_INFLATER_SERVICE.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        // Inflating with a null root means the layout's root layout_ attributes are not applied
        // here.
        View view = inflater.inflate(R.layout.location_search_result_item, null);
        return new LocationSearchViewHolder(view, this);
    }

    /**
     * Left empty so selection level changes cause no dimming.
     */
    @Override
    protected void onSelectLevelChanged(ViewHolder holder) {}

    @Override
    protected void initializeRowViewHolder(ViewHolder holder) {
        super.initializeRowViewHolder(holder);
        LocationSearchViewHolder viewHolder = (LocationSearchViewHolder) holder;
        // Made once per holder; unbind clears its items but keeps the instance for the next bind.
        viewHolder.presenterHolder = new LocationSearchPresenter(viewHolder);
    }

    @Override
    protected void onBindRowViewHolder(ViewHolder holder, Object item) {
        super.onBindRowViewHolder(holder, item);
        LocationSearchViewHolder viewHolder = (LocationSearchViewHolder) holder;
        Row row = (Row) item;
        LocationSearchResultTextView labelView = viewHolder.labelView;
        labelView.setText(row.getHeaderItem().getName());
        // Listeners are replaced on each bind so the click captures the row now bound to this
        // holder.
        holder.view.setOnClickListener(v -> onItemClick(holder, row, v));
        holder.view.setOnFocusChangeListener((v, isGainingFocus) ->
            onItemFocusChange(holder, v, isGainingFocus));
    }

    @Override
    public final boolean isUsingDefaultSelectEffect() {
        // Turns off the base class's select effect, matching the empty onSelectLevelChanged.
        return false;
    }

    @Override
    public void onRowViewExpanded(ViewHolder holder, boolean expanded) {}

    public static class LocationSearchViewHolder extends ViewHolder {
        public LocationSearchResultTextView labelView;
        ItemBridgeAdapter presenterHolder;
        /**
         * Presenter that made this holder.
         */
        final LocationSearchAdapter owner;

        public LocationSearchViewHolder(View view, LocationSearchAdapter owner) {
            super(view);
            labelView = (LocationSearchResultTextView) view
                .findViewById(R.id.location_label);
            this.owner = owner;
        }
    }

    /**
     * Inner bridge adapter tied to one row's view holder, which supplies the click listener and
     * the row for child item clicks.
     */
    class LocationSearchPresenter extends ItemBridgeAdapter {
        LocationSearchViewHolder viewHolder;

        LocationSearchPresenter(LocationSearchViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }

        @Override
        public void onAddPresenter(Presenter parent, int position) {
        }

        @Override
        public void onAttachedToWindow(ItemBridgeAdapter.ViewHolder holder) {
            // Copies the row's activated state onto each child view as it attaches.
            viewHolder.syncActivatedStatus(holder.itemView);
        }

        private void onViewClick(ItemBridgeAdapter.ViewHolder holder, View view) {
            // Does nothing when no listener is set; otherwise reports the child holder, its item,
            // the row holder and the row.
            androidx.leanback.widget.BaseOnItemViewClickedListener listener = viewHolder.getOnItemViewClickedListener();
            if (listener != null) {
                listener.onItemClicked(holder.getViewHolder(), holder.getItem(), viewHolder, viewHolder.getRow());
            }
        }

        @Override
        protected void onCreate(ItemBridgeAdapter.ViewHolder holder) {
            View view = holder.itemView;
            if (view instanceof ViewGroup) {
                // The child is marked as a transition group so transitions treat it as one unit.
                androidx.leanback.transition.TransitionHelper.setTransitionGroup((ViewGroup) view, true);
            }
        }

        @Override
        public void onBind(ItemBridgeAdapter.ViewHolder holder) {
            // The click listener is wired only if one exists at bind time; a listener set later
            // takes effect on the next bind.
            if (viewHolder.getOnItemViewClickedListener() != null) {
                holder.getViewHolder().view.setOnClickListener(view ->
                    onViewClick(holder, view));
            }
        }

        @Override
        public void onUnbind(ItemBridgeAdapter.ViewHolder holder) {
        }
    }
}
