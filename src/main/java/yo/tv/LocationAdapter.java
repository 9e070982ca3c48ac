/*
 * Adapts a mutable list of locations into RecyclerView rows, each showing a home icon and the
 * location's title, and forwards row clicks and focus changes to the NavigationFragment. The list
 * passed to the constructor is kept by reference and is the same object getItems returns. Insert,
 * move and remove change that list and then send the matching notify call, so RecyclerView stays
 * in step with it. LocationItem works out its title from an explicit title, then from loaded
 * LocationInfo, then from the raw id.
 */
package yo.tv;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import text.StringUtils;

import yo.app.R;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;

public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationViewHolder> {
    private final NavigationFragment navigator;
    private List<LocationItem> locations;
    /**
     * Reassigned on every onCreateViewHolder, so it holds the listener of the most recently
     * inflated row, and focusListener chains every row to that one listener.
     */
    private View.OnFocusChangeListener originalFocusListener;
    /**
     * Shared by all rows: the navigator is told first, then the captured original listener runs if
     * there was one.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            navigator.onListFocusChanged(v, hasFocus);
            if (originalFocusListener != null) originalFocusListener.onFocusChange(v, hasFocus);
        }
    };

    public LocationAdapter(NavigationFragment navigator, List<LocationItem> locations) {
        this.navigator = navigator;
        this.locations = locations;
    }

    /**
     * position must lie in 0..size; later items shift down by one.
     */
    public void insertItem(LocationItem locationItem, int position) {
        locations.add(position, locationItem);
        notifyItemInserted(position);
    }

    /**
     * Linear scan that returns the first matching index, or -1 when no item has this id.
     */
    public int indexOfLocationId(String locationId) {
        int n = locations.size();
        for (int i = 0; i < n; i++) {
            if (StringUtils.areEqual(locations.get(i).locationId, locationId)) return i;
        }
        return -1;
    }

    /**
     * toPosition is the index in the list after removal, e.g. [A,B,C] with moveItem(0,2) gives
     * [B,C] and then [B,C,A]; equal positions return before any notification.
     */
    public void moveItem(int fromPosition, int toPosition) {
        if (toPosition == fromPosition) return;

        LocationItem model = locations.get(fromPosition);

        locations.remove(fromPosition);

        locations.add(toPosition, model);

        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onBindViewHolder(LocationViewHolder holder, int position) {
        final LocationItem item = locations.get(position);
        // INVISIBLE rather than GONE keeps the icon's space reserved in the layout whether or not
        // it is shown.
        holder.homeIcon.setVisibility(item.home? View.VISIBLE: View.INVISIBLE);
        holder.label.setText(item.toString());
        // Rebound on every bind, so a recycled view's click reaches the item it now displays.
        holder.itemView.setOnClickListener((View v) -> onLocationClicked(item, v));
    }

    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_location_item, parent, false);
        // Captures the listener the inflated layout already had before it is replaced.
        originalFocusListener = v.getOnFocusChangeListener();
        v.setOnFocusChangeListener(focusListener);
        return new LocationViewHolder(v);
    }

    public void removeItem(int position) {
        locations.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Only the item is forwarded; the clicked view is not used.
     */
    private void onLocationClicked(LocationItem item, View v) {
        navigator.onItemClicked(item);
    }

    @Override
    public int getItemCount() {
        return locations.size();
    }

    public LocationItem getItem(int position) {
        return locations.get(position);
    }

    /**
     * Changes made directly through this list send no notify calls.
     */
    public List<LocationItem> getItems() {
        return locations;
    }

    public static class LocationItem {
        public String locationId;
        public boolean home;
        public String title;

        public LocationItem(String locationId) {
            this.locationId = locationId;
        }

        public LocationInfo getLocationInfo() {
            // Current-location ids never have collection info; other ids give null until their
            // info is loaded.
            if (isCurrentLocation()) return null;
            return LocationInfoCollection.getOrNull(locationId);
        }

        public String getTitle() {
            if (title != null) return title;
            // A city whose info is not loaded yet shows its id, as the phone's recents do.
            LocationInfo info = getLocationInfo();
            return info != null ? info.formatTitle() : locationId;
        }

        public boolean isCurrentLocation() {
            // The id marks the current location when "#" is its first character; a null locationId
            // throws here.
            return locationId.indexOf("#") == 0;
        }

        public String toString() {
            // onBindViewHolder uses this for the row label.
            return getTitle();
        }
    }

    /**
     * Looks up the icon and label once per inflated view so binds reuse them.
     */
    public class LocationViewHolder extends RecyclerView.ViewHolder {
        public final ImageView homeIcon;
        public TextView label;

        public LocationViewHolder(View itemView) {
            super(itemView);
            homeIcon = (ImageView)itemView.findViewById(R.id.location_home_icon);
            label = (TextView)itemView.findViewById(R.id.location_label);
        }

    }
}
