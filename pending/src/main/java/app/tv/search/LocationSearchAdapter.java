package app.tv.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.e1_2;
import androidx.leanback.widget.h1_2;
import androidx.leanback.widget.k0_2;
import androidx.leanback.widget.z0_2;

import yo.app.R;
import yo.tv.LocationSearchResultTextView;

public class LocationSearchAdapter extends h1_2 {
    public LocationSearchAdapter() {
        // Called with null in the constructor.
        C(null);
    }

    /**
     * Focus drives the label's selected state.
     */
    private static void onItemFocusChange(b_2 holder, View view, boolean isGainingFocus) {
        // The cast holds because the holder factory below always creates LocationSearchViewHolder.
        LocationSearchViewHolder viewHolder = (LocationSearchViewHolder) holder;
        viewHolder.labelView.setSelected(isGainingFocus);
    }

    private static void onItemClick(b_2 viewHolder, e1_2 row, View view) {
        androidx.leanback.widget.e_2 listener = viewHolder.c();
        // A click with no listener registered does nothing.
        if (listener == null) {
            return;
        }
        listener.a(viewHolder, row.a(), viewHolder, row);
    }

    @Override
    protected void A(b_2 holder) {
        LocationSearchViewHolder viewHolder = (LocationSearchViewHolder) holder;
        viewHolder.presenterHolder.g();
        super.A(holder);
    }

    @Override
    protected b_2 i(ViewGroup parent) {
        Context context = parent.getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        // The view is inflated without a parent, so root layout params from the XML are not
        // applied here.
        View view = inflater.inflate(R.layout.location_search_result_item, null);
        return new LocationSearchViewHolder(view, this);
    }

    @Override
    protected void z(b_2 holder) {}

    @Override
    protected void p(b_2 holder) {
        super.p(holder);
        LocationSearchViewHolder viewHolder = (LocationSearchViewHolder) holder;
        // Each bound holder gets its own presenter, which refers back to that holder.
        viewHolder.presenterHolder = new LocationSearchPresenter(viewHolder);
    }

    @Override
    protected void u(b_2 holder, Object item) {
        super.u(holder, item);
        LocationSearchViewHolder viewHolder = (LocationSearchViewHolder) holder;
        e1_2 row = (e1_2) item;
        LocationSearchResultTextView labelView = viewHolder.labelView;
        labelView.setText(row.a().c());
        // The listeners are replaced on every bind, so a reused view always refers to the current
        // row.
        holder.a.setOnClickListener(v -> onItemClick(holder, row, v));
        holder.a.setOnFocusChangeListener((v, isGainingFocus) ->
            onItemFocusChange(holder, v, isGainingFocus));
    }

    @Override
    public final boolean r() {
        return false;
    }

    @Override
    public void k(b_2 holder, boolean expanded) {}

    public static class LocationSearchViewHolder extends b_2 {
        public LocationSearchResultTextView labelView;
        k0_2 presenterHolder;
        final LocationSearchAdapter owner;

        /**
         * The layout must contain location_label as a LocationSearchResultTextView, or the cast
         * fails.
         */
        public LocationSearchViewHolder(View view, LocationSearchAdapter owner) {
            super(view);
            labelView = (LocationSearchResultTextView) view
                .findViewById(R.id.location_label);
            this.owner = owner;
        }
    }

    class LocationSearchPresenter extends k0_2 {
        LocationSearchViewHolder viewHolder;

        LocationSearchPresenter(LocationSearchViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }

        @Override
        public void i(z0_2 parent, int position) {
        }

        @Override
        public void j(d_2 holder) {
            viewHolder.m(holder.itemView);
        }

        private void onViewClick(d_2 holder, View view) {
            androidx.leanback.widget.e_2 listener = viewHolder.c();
            if (listener != null) {
                listener.a(holder.e(), holder.c(), viewHolder, viewHolder.f());
            }
        }

        @Override
        protected void l(d_2 holder) {
            View view = holder.itemView;
            if (view instanceof ViewGroup) {
                androidx.leanback.transition.d_2.s((ViewGroup) view, true);
            }
        }

        @Override
        public void k(d_2 holder) {
            // The click listener is attached only when one is present on the row holder.
            if (viewHolder.c() != null) {
                holder.e().a.setOnClickListener(view ->
                    onViewClick(holder, view));
            }
        }

        @Override
        public void n(d_2 holder) {
        }
    }
}
