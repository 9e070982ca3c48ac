/*
 * Shows a TV navigation panel: a vertical list of recent locations, search and settings orbs, and
 * a floating menu with up, down and delete buttons that follows the focused row. The list is
 * rebuilt from the location manager, with the fixed home first and then the other recents,
 * whenever the manager or the location info collection reports a change. Edits made through the
 * menu are written back by persistLocations. The isSaving flag stops those writes from triggering
 * a rebuild of the list. startLocationTracking needs the views from onCreateView, and
 * setListActive records the current selection so that applyPendingLocation can select it later.
 */
package yo.tv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.SearchOrbView;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.common.DebugFlags;
import app.common.Log2;
import app.common.Task2;

import app.host.YoHost;

import app.log.Logger;

import navigation.ActivityHelper;

import text.StringUtils;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.app.R;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.LocationId;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;

public class NavigationFragment extends Fragment {
    /**
     * Row view that is currently highlighted; the menu is placed against it, and it is null after
     * an orb takes focus or after applyPendingLocation runs.
     */
    private View focusedView;
    /**
     * Adapter position of the focused row, or -1 when there is none; it is shifted along with
     * moves and removals so persistLocations and applyCurrentItem read the right item.
     */
    private int selectedPosition;
    private LocationMenuView locationMenu;
    /**
     * True only while persistLocations writes to the location manager, so the change listener
     * skips the rebuild that its own write would cause.
     */
    private boolean isSaving = false;
    /**
     * Normalized id captured by setListActive; applyPendingLocation selects it unless it already
     * equals the resolved current selection.
     */
    private String pendingLocationId;
    /**
     * True while a fade-out of the menu is running; this stops a second hide from restarting the
     * fade, and a show clears it to cancel the pending GONE.
     */
    private boolean menuHidden;
    private RecyclerView.OnScrollListener scrollListener;
    /**
     * Number of menu translations started by the item animator that have not ended yet; while it
     * is nonzero, scroll events leave the menu alone so the two movements do not conflict.
     */
    private int pendingAnimations;
    private LocationAdapter adapter;
    private SearchOrbView searchOrbView;
    private SearchOrbView settingsOrbView;
    /**
     * Id of the home entry; when it is null, addLocation makes the new id the home and
     * persistLocations writes nothing.
     */
    private String fixedHomeId = null;
    private VerticalGridView locationList;
    private boolean childrenVisible;
    private NavigationContentLayout contentLayout;
    private Handler handler = new Handler();
    /**
     * Set by startLocationTracking; stopLocationTracking does nothing before the first start.
     */
    private boolean initialized;

    public NavigationFragment() {
        selectedPosition = -1;
        fixedHomeId = null;
        menuHidden = false;
        pendingAnimations = 0;
    }

    /**
     * Registered on both the location manager and the info collection; any change rebuilds the
     * list unless persistLocations is writing at the time.
     */
    private EventListener<Event> locationChangeListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            Log2.log("NavigationFragment.onLocationManagerChange(), isWritingToLocationManager=" + isSaving);
            if (isSaving) {
                return;
            }
            refreshLocationList();
        }
    };

    public void commitLocation() {
        // Also clears the focused row, so the menu state updates even when there is nothing to
        // apply.
        applyPendingLocation();
    }

    public void commitLocationOnExit() {
        applyPendingLocation();
    }

    /**
     * Compares against the resolved id of the current selection so the manager is written only on
     * a real change, but the landscape is refreshed in either case.
     */
    private void selectLocation(String locationId) {
        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
        String currentResolvedId = locationManager.resolveId(locationManager.getSelectedId());
        if (!StringUtils.equals(locationId, currentResolvedId)) {
            locationManager.selectLocation(locationId);
            locationManager.apply();
        }
        getNavigationParent().getController().getWin().updateLandscape(false);
    }

    /**
     * Returns early when no id is pending or when it already matches the resolved selection, so
     * the manager is not written and the landscape is not refreshed.
     */
    private void applyPendingLocation() {
        setFocusedView(null);
        String locationId = pendingLocationId;
        if (locationId == null) {
            return;
        }
        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
        String currentResolvedId = locationManager.resolveId(locationManager.getSelectedId());
        if (StringUtils.equals(currentResolvedId, pendingLocationId)) {
            return;
        }
        locationManager.selectLocation(pendingLocationId);
        locationManager.apply();
        getNavigationParent().getController().getWin().updateLandscape(false);

    }

    /**
     * Centers the menu on the row: the visible top of the row, plus half the row height, minus
     * half the menu height. For example, top 300, row 80 and menu 120 give 300 + 40 - 60 = 280.
     * getGlobalVisibleRect overwrites the preset rect.
     */
    private int computeMenuY(View view) {
        Rect viewRect = new Rect();
        viewRect.left = 0;
        viewRect.top = 0;
        viewRect.right = view.getWidth();
        viewRect.bottom = view.getHeight();
        view.getGlobalVisibleRect(viewRect);
        int y = viewRect.top + view.getHeight() / 2 - locationMenu.getHeight() / 2;
        return y;
    }

    /**
     * When an orb gains focus, the row highlight is dropped; toggleMenu then finds no focused row
     * and fades the menu out.
     */
    private void onSearchFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) {
            return;
        }
        setFocusedView(null);
        toggleMenu();
    }

    private View.OnFocusChangeListener searchFocusListener = (view, hasFocus) -> onSearchFocusChanged(view, hasFocus);

    private void onSettingsFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) {
            return;
        }
        setFocusedView(null);
        toggleMenu();
    }

    private View.OnFocusChangeListener settingsFocusListener = (view, hasFocus) -> onSettingsFocusChanged(view, hasFocus);

    /**
     * Returns null for every other case, so the layout falls back to its normal focus search.
     */
    private NavigationContentLayout.OnFocusSearchListener focusSearchListener = new NavigationContentLayout.OnFocusSearchListener() {
        @Override
        public View onFocusSearch(View focused, int direction) {
            // Moving up from the list goes to the search orb
            if (focused.getParent() == locationList && direction == View.FOCUS_UP) {
                return searchOrbView;
            }
            return null;
        }
    };

    /**
     * Calling stop first keeps repeated starts from registering the listener twice. The first
     * refresh creates the adapter, so onCreateView must already have set locationList.
     */
    public void startLocationTracking() {
        YoModel yoModel = YoModel.INSTANCE;
        stopLocationTracking();
        initialized = true;
        refreshLocationList();
        yoModel.getLocationManager().onChange.add(locationChangeListener);
        // A city selected before its info has loaded gets its name once the info comes.
        LocationInfoCollection.INSTANCE.getOnChange().add(locationChangeListener);
    }

    /**
     * Ids starting with "#" are actions rather than locations and return before any selection;
     * every other row is applied and then the parent is told.
     */
    public void onItemClicked(LocationAdapter.LocationItem item) {
        if (item.locationId.equals("#storeShots")) {
            getNavigationParent().getController().getWin().getStoreShotsController().open();
            return;
        }

        if (item.locationId.equals("#debug")) {
            Logger.log("debug");
            // Opens the system TV settings activity named by pkg and cls, then passes the same
            // intent to ActivityHelper.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            String pkg = "com.android.tv.settings";
            String cls = pkg + ".device.display.daydream.DaydreamActivity";
            intent.setClassName(pkg, cls);
            FragmentActivity activity = getActivity();
            activity.startActivity(intent);
            ActivityHelper.handleIntent(activity, intent);
            return;
        }
        applyCurrentItem();
        getNavigationParent().onItemSelected();
    }

    /**
     * Only gaining focus matters; focusing the row that is already highlighted does not move the
     * menu again.
     */
    public void onListFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) {
            return;
        }

        if (focusedView != view) {
            setFocusedView(view);
            toggleMenu();
        }
    }

    /**
     * The position is read before the same-view check. A null or detached view gives -1, which
     * becomes selectedPosition.
     */
    private void setFocusedView(View view) {
        LocationAdapter.LocationItem item = null;
        int position = locationList.getChildAdapterPosition(view);
        if (position != -1) {
            item = adapter.getItem(position);
        }

        if (focusedView == view) {
            return;
        }

        // Clears the selected state on the previous row's label before the new row's label is
        // marked.
        if (focusedView != null) {
            LocationNavigationTextView label = focusedView.findViewById(R.id.location_label);
            label.setSelected(false);
        }

        focusedView = view;
        selectedPosition = position;
        updateMenuVisibility(position);
        if (view == null) {
            return;
        }

        LocationNavigationTextView label = focusedView.findViewById(R.id.location_label);
        label.setSelected(true);
        if (item == null) {
            return;
        }

        item.isCurrentLocation();
    }

    /**
     * Refuses when only one row is left. Focus moves to a neighbour before the removal: the
     * previous row when the last row is removed, with the menu animated to it, and otherwise the
     * next row. Removing row 2 of 5 focuses row 3, and the decrement turns that back into 2 once
     * row 2 is gone.
     */
    private void removeSelectedLocation() {
        LocationAdapter adapter = (LocationAdapter) locationList.getAdapter();
        if (adapter.getItemCount() == 1) {
            return;
        }
        int position = locationList.getChildAdapterPosition(focusedView);
        if (position == adapter.getItemCount() - 1) {
            View v = locationList.getLayoutManager().findViewByPosition(position - 1);
            int menuY = computeMenuY(v);
            locationMenu.animate().translationY(menuY);
            setFocusedView(v);
        } else {
            setFocusedView(locationList.getLayoutManager().findViewByPosition(position + 1));
        }
        adapter.removeItem(position);
        if (selectedPosition > position) {
            selectedPosition--;
        }
        persistLocations();
    }

    /**
     * Bound to the menu's deleteBetaButton in onCreateView.
     */
    private View.OnClickListener refocusClickListener = view -> onRemoveClicked(view);

    /**
     * Does nothing when the id is unchanged; otherwise marks as home exactly the items whose id
     * equals the new one, then redraws every row.
     */
    private void updateItemMarks(String markedLocationId) {
        if (StringUtils.equals(fixedHomeId, markedLocationId)) return;
        this.fixedHomeId = markedLocationId;

        LocationAdapter adapter = (LocationAdapter) locationList.getAdapter();
        int n = adapter.getItemCount();
        for (int i = 0; i < n; i++) {
            LocationAdapter.LocationItem item = adapter.getItem(i);
            item.home = StringUtils.equals(item.locationId, markedLocationId);
        }
        locationList.getAdapter().notifyDataSetChanged();
    }

    /**
     * The first call creates the adapter over a new list. Later calls refill the adapter's own
     * list in place and notify it, so the adapter keeps the same list object.
     */
    private void refreshLocationList() {
        if (adapter == null) {
            ArrayList<LocationAdapter.LocationItem> items = new ArrayList<>();
            fillLocationList(items);
            adapter = new LocationAdapter(this, items);
            locationList.setAdapter(adapter);
            return;
        }
        fillLocationList(adapter.getItems());
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds the order: the debug "#storeShots" action, then the home, then the recents with the
     * home removed. With home A and recents [B, A, C], the result is [A, B, C], with #storeShots
     * before A in debug builds.
     */
    private void fillLocationList(List<LocationAdapter.LocationItem> items) {
        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
        fixedHomeId = locationManager.getFixedHomeId();

        // Copies the recents before the items are cleared and refilled.
        ArrayList<String> locationIdList = new ArrayList<String>(locationManager.getRecentLocations());

        items.clear();

        if (DebugFlags.isDebug) {
            LocationAdapter.LocationItem item = new LocationAdapter.LocationItem("#storeShots");
            item.title = "Store shots";
            items.add(item);
        }

        if (fixedHomeId != null) {
            LocationAdapter.LocationItem item = new LocationAdapter.LocationItem(fixedHomeId);
            item.home = true;
            items.add(item);
        }

        int n = locationIdList.size();
        for (int i = 0; i < n; i++) {
            String locationId = locationIdList.get(i);
            if (StringUtils.equals(locationId, fixedHomeId))
                continue;

            LocationAdapter.LocationItem item = new LocationAdapter.LocationItem(locationId);
            items.add(item);
        }
    }

    /**
     * Row 0 hides up and delete; down is hidden on row 0 and on the last row. With 4 rows,
     * position 3 shows up and delete and hides down.
     */
    private void updateMenuVisibility(int selectedPosition) {
        locationMenu.upButton.setHidden(selectedPosition == 0);
        locationMenu.deleteBetaButton.setHidden(selectedPosition == 0);
        locationMenu.downButton.setHidden(!(selectedPosition != 0 && selectedPosition != locationList.getAdapter().getItemCount() - 1));
    }

    /**
     * The menu is visible only when a row other than row 0 has focus. A menu that is not yet shown
     * jumps straight to the computed y; a visible one slides there.
     */
    private void toggleMenu() {
        View focusedView = this.focusedView;
        boolean visible = focusedView != null;
        if (visible) {
            int position = locationList.getChildAdapterPosition(focusedView);
            visible = visible && position != 0;
        }
        if (visible) {
            int y = computeMenuY(this.focusedView);
            if (locationMenu.getVisibility() != View.VISIBLE) {
                locationMenu.setY(y);
            } else {
                locationMenu.animate().translationY(y);
            }
        }

        // Cancels any running menu animation, then fades to alpha 0; when the fade ends the menu
        // is set to GONE and menuHidden is cleared.
        if (!visible) {
            if (!menuHidden) {
                ViewPropertyAnimator animator = locationMenu.animate();
                animator.cancel();
                animator.alpha(0)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                animator.setListener(null);
                                locationMenu.setVisibility(View.GONE);
                                menuHidden = false;
                            }
                        });
                menuHidden = true;
            }
            return;
        }

        // A show that arrives during a fade drops the fade's end listener, so the menu is not set
        // to GONE afterwards.
        if (menuHidden) {
            locationMenu.animate().setListener(null);
            menuHidden = false;
        }

        locationMenu.setVisibility(View.VISIBLE);
        locationMenu.animate().alpha(1);
    }

    /**
     * True when the settings orb has focus, when the menu is hidden and row 0 is selected, or when
     * the menu is visible and one of its four buttons has focus.
     */
    public boolean isFocusWithin() {
        return settingsOrbView.isFocused() ||
                locationMenu.getVisibility() != View.VISIBLE && selectedPosition == 0 ||
                locationMenu.getVisibility() == View.VISIBLE && (locationMenu.downButton.isFocused() || locationMenu.upButton.isFocused() || locationMenu.deleteBetaButton.isFocused() || locationMenu.deleteButton.isFocused());
    }

    /**
     * Always restores the list flags that disableListAnimation and disableListPruning turn off.
     * When active is true, it also loads the model and stores the normalized id of the current
     * selection as the pending id.
     */
    public void setListActive(boolean active) {
        locationList.setAnimateChildLayout(true);
        locationList.setPruneChild(true);
        locationList.setFocusSearchDisabled(false);
        locationList.setScrollEnabled(true);
        if (active) {
            YoHost.getInstance().loadModel(new Task2() {
                @Override
                public void run() {
                    LocationManager locationManager = YoModel.INSTANCE.getLocationManager();
                    String currentLocationId = locationManager.getSelectedId();
                    String resolvedLocationId = locationManager.resolveId(currentLocationId);
                    pendingLocationId = LocationId.normalizeId(resolvedLocationId);
                }
            });
        }
    }

    /**
     * Moves the focused row up by one and does nothing on row 0. A row that reaches row 0 becomes
     * home through updateItemMarks and requests focus again; then the buttons are updated and the
     * order is saved.
     */
    private View.OnClickListener previousClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LocationAdapter adapter = (LocationAdapter) locationList.getAdapter();
            int oldPosition = locationList.getChildAdapterPosition(focusedView);
            if (oldPosition == 0) return;
            int newPosition = oldPosition - 1;
            selectedPosition--;

            adapter.moveItem(oldPosition, newPosition);

            if (newPosition == 0) {
                LocationAdapter.LocationItem item = adapter.getItem(newPosition);
                updateItemMarks(item.locationId);
                focusedView.requestFocus();
            }
            updateMenuVisibility(newPosition);
            persistLocations();
        }
    };

    /**
     * Moves the focused row down by one and does nothing on the last row. The buttons are updated
     * for the new position before the move, and a row that reaches the end requests focus again.
     */
    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LocationAdapter adapter = (LocationAdapter) locationList.getAdapter();
            int oldPosition = locationList.getChildAdapterPosition(focusedView);
            if (oldPosition == adapter.getItemCount() - 1) {
                return;
            }
            int newPosition = oldPosition + 1;
            updateMenuVisibility(newPosition);
            selectedPosition++;
            adapter.moveItem(oldPosition, newPosition);

            if (newPosition == adapter.getItemCount() - 1) {
                focusedView.requestFocus();
            }
            persistLocations();
        }
    };

    /**
     * Turns off child layout animation and scrolling until setListActive turns them back on.
     */
    public void disableListAnimation(boolean enable) {
        locationList.setAnimateChildLayout(false);
        locationList.setScrollEnabled(false);
    }

    /**
     * Turns off child pruning and focus search until setListActive turns them back on.
     */
    public void disableListPruning() {
        locationList.setPruneChild(false);
        locationList.setFocusSearchDisabled(true);
    }

    /**
     * Requires selectedPosition to be a valid index. Does nothing when the item is already the
     * current location; otherwise the back stack is told the id and home flag before the location
     * is selected.
     */
    public void applyCurrentItem() {
        LocationAdapter adapter = (LocationAdapter) locationList.getAdapter();
        LocationAdapter.LocationItem item = adapter.getItem(selectedPosition);
        if (item.isCurrentLocation()) return;
        getNavigationParent().getController().getBackStackController().onLocationSelect(item.locationId, item.home);
        selectLocation(item.locationId);
    }

    private View.OnClickListener emptyClickListener = view -> onEmptyClick(view);

    /**
     * Marks isSaving while it writes and returns without writing when no home is fixed. Otherwise
     * it sets the home, turns geolocation off, replaces the recents with the list ids, and selects
     * the id of the highlighted row, or null when there is none.
     */
    private void persistLocations() {
        isSaving = true;

        LocationManager m = YoHost.getInstance().getModel().getLocationManager();

        String fixedHomeId = this.fixedHomeId;
        if (fixedHomeId == null) {
            isSaving = false;
            return;
        }
        m.setFixedHomeId(fixedHomeId);
        m.setGeoLocationOn(false);

        // Reads the selection before the recents are cleared, because clearing them can make the
        // manager notify listeners.
        String selectedLocation = selectedPosition != -1 ? adapter.getItem(selectedPosition).locationId : null;
        List<LocationAdapter.LocationItem> itemList = adapter.getItems();
        int itemCount = itemList.size();
        // skip the leading special entries whose ids start with "#"
        int firstRegular = 0;
        for (int i = 0; i < itemCount; i++) {
            String id = itemList.get(i).locationId;
            if (id.indexOf("#") == 0) {
                firstRegular++;
                continue;
            }
            break;
        }
        // clearRecents is followed by addRecents, so the saved recents keep exactly the order
        // shown in the list.
        m.clearRecents();
        List<String> idList = new ArrayList<String>();
        for (int i = firstRegular; i < itemCount; i++) {
            idList.add(itemList.get(i).locationId);
        }
        m.addRecents(idList, true);
        m.selectLocation(selectedLocation);
        m.apply();
        isSaving = false;
    }

    /**
     * Without a home, the id becomes home at row 0, either inserted or moved there. With a home,
     * an unknown id is inserted before the first demo location and a known id keeps its place. In
     * every case the row is selected, saved and scrolled into view, and the name is applied only
     * to a newly inserted id.
     */
    public void addLocation(String id, String name) {
        LocationInfo info = LocationInfoCollection.get(id);
        int position = 0;
        LocationAdapter adapter = (LocationAdapter) locationList.getAdapter();
        if (fixedHomeId == null) {
            updateItemMarks(id);
            position = adapter.indexOfLocationId(id);
            if (position == -1) {
                if (name != null) {
                    info.setName(name);
                }
                adapter.insertItem(new LocationAdapter.LocationItem(id), 0);
            } else {
                adapter.moveItem(position, 0);
            }
            position = 0;
            selectedPosition = position;

            persistLocations();
            locationList.scrollToPosition(position);
            return;
        }

        position = adapter.indexOfLocationId(id);
        if (position == -1) {
            int n = adapter.getItemCount();
            // insert before the first demo location
            for (position = 0; position < n; position++) {
                LocationAdapter.LocationItem item = adapter.getItem(position);
                LocationInfo itemInfo = item.getLocationInfo();
                if (itemInfo == null) {
                    Logger.error("info missing for " + item.locationId);
                    continue;
                }
                if (itemInfo.isDemo()) {
                    break;
                }
            }

            if (name != null) {
                info.setName(name);
            }
            adapter.insertItem(new LocationAdapter.LocationItem(id), position);
            adapter.notifyDataSetChanged();
        }
        // Set before persisting so the new or existing row is saved as the selected location.
        selectedPosition = position;
        persistLocations();
        locationList.scrollToPosition(position);
    }

    /**
     * Skips when the state is unchanged; INVISIBLE keeps the rows' layout space while hiding them.
     */
    public void setListVisible(boolean visible) {
        if (childrenVisible == visible) return;
        childrenVisible = visible;
        locationList.setChildrenVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    void setListBackground(View root, int backgroundColor) {
        locationList.setBackgroundColor(backgroundColor);
    }

    /**
     * Wires the two orbs, the focus search hook, the scroll listener, the item animator and the
     * menu buttons. The views are looked up here, so every other method needs this to have run
     * first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NavigationView root = (NavigationView) inflater.inflate(R.layout.navigation_fragment, container, false);
        root.navigationContent = this;
        searchOrbView = root.findViewById(R.id.search_orb_view);
        SearchOrbView.Colors orbColors = new SearchOrbView.Colors(0xff2b6794);
        searchOrbView.setOrbColors(orbColors);
        searchOrbView.setOnFocusChangeListener(searchFocusListener);
        searchOrbView.setOnOrbClickedListener(view -> onSearchOrbClicked(view));

        settingsOrbView = root.findViewById(R.id.settings_button);
        settingsOrbView.setOrbIcon(root.getResources().getDrawable(R.drawable.ic_settings_white_24dp));
        settingsOrbView.setOrbColors(new SearchOrbView.Colors(0xff2b6794));
        settingsOrbView.setOnFocusChangeListener(settingsFocusListener);
        settingsOrbView.setOnOrbClickedListener(view -> onSettingsOrbClicked(view));
        contentLayout = root.findViewById(R.id.navigation_frame_layout);
        contentLayout.setOnFocusSearchListener(focusSearchListener);
        locationList = (VerticalGridView) root.findViewById(R.id.location_list);
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scrolling repositions the menu only while no item-move animation of the menu is
                // in progress.
                if (pendingAnimations != 0) return;
                toggleMenu();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        };

        locationList.addOnScrollListener(scrollListener);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator() {
            @Override
            public void onMoveFinished(RecyclerView.ViewHolder vh) {
            }

            @Override
            public boolean animateMove(RecyclerView.ViewHolder vh, int left, int top, int right, int bottom) {
                LocationAdapter.LocationViewHolder holder = (LocationAdapter.LocationViewHolder) vh;
                if (holder.itemView == focusedView) {
                    // keep the location menu next to the focused item while it moves
                    int y = (int)(((View)locationList.getParent()).getY() + locationList.getY() + bottom + holder.itemView.getHeight() / 2  - locationMenu.getHeight() / 2);
                    // Counted before the animation starts and released in onAnimationEnd, so the
                    // scroll listener waits until the move has finished.
                    pendingAnimations += 1;
                    ViewPropertyAnimator animator = locationMenu.animate();
                    animator.translationY(y);
                    animator.setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animator.setListener(null);
                            pendingAnimations -= 1;
                        }
                    });
                }
                boolean result = super.animateMove(vh, left, top, right, bottom);
                return result;
            }
        };
        locationList.setItemAnimator(itemAnimator);

        locationMenu = root.findViewById(R.id.navigation_location_menu);
        locationMenu.deleteBetaButton.setOnClickListener(refocusClickListener);
        locationMenu.upButton.setOnClickListener(previousClickListener);
        locationMenu.downButton.setOnClickListener(nextClickListener);
        locationMenu.deleteButton.setOnClickListener(emptyClickListener);
        int bg = 0xff17568b;
        setListBackground(root, bg);

        return root;
    }

    /**
     * The scroll listener is removed only if the view was created, then tracking stops before the
     * fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        if (locationList != null) {
            locationList.removeOnScrollListener(scrollListener);
        }
        stopLocationTracking();
        super.onDestroy();
    }

    /**
     * Removes the listener from both sources it was added to; initialized stays true afterwards.
     */
    private void stopLocationTracking() {
        if (!initialized) return;
        YoModel.INSTANCE.getLocationManager().onChange.remove(locationChangeListener);
        LocationInfoCollection.INSTANCE.getOnChange().remove(locationChangeListener);
    }

    private void onRemoveClicked(View view) {
        removeSelectedLocation();
    }

    /**
     * Bound to the menu's deleteButton in onCreateView.
     */
    private static void onEmptyClick(View v) {
    }

    /**
     * Search opens through the parent fragment, so this fragment must be hosted as described in
     * getNavigationParent.
     */
    private void onSearchOrbClicked(View view) {
        getNavigationParent().openSearch();
    }

    private void onSettingsOrbClicked(View view) {
        getNavigationParent().openSettings();
    }

    public VerticalGridView getLocationList() {
        return locationList;
    }

    public TvRootFragment getNavigationParent() {
        // This cast assumes the fragment is always hosted as a child of TvRootFragment.
        return (TvRootFragment)getParentFragment();
    }

    /**
     * The returned row may be null when nothing in the list is highlighted.
     */
    public View getFocusedView() {
        return focusedView;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
