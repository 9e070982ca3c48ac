package yo.location.ui.mp.search

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.ItemTouchHelper
import anim.ShowAnimator
import com.google.android.material.snackbar.Snackbar
import app.state.Devices
import app.diagnostics.CrashReporter
import app.locale.Localizer
import locationui.R
import app.log.Logger
import app.common.Log2
import permission.ui.ActivityPermissionChecker
import app.data.result.ActivityRequest
import result.LocationResult
import rs.lib.mp.event.Signal
import search.SearchAdapter
import app.globals.SafStorage
import app.core.SuggestionItem
import suggest.SuggestionTracker
import app.activity.BaseFragment
import util.BundleConverter
import util.BundleMapper
import util.DeviceUtils
import app.display.DisplayUtils
import app.display.DisplayUtils2
import util.SpeechUtils
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.UiOptions
import yo.location.ui.mp.search.CommentEditFragment.State
import yo.location.ui.mp.search.view.LocationSearchView

class LocationSearchFragment : BaseFragment() {
    init {
        logTag = "LocationSearchFragment"
    }

    private val visibleRect = Rect()
    private val tracker = SuggestionTracker()

    /**
     * Capabilities are fixed at construction from the running SDK: runtime permissions from M,
     * scoped storage from R.
     */
    val viewModel = CommentEditFragment().also {
        it.isRuntimePermissionsSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        it.isScopedStorageSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
    }

    @JvmField
    val reopenEvent = Signal<Any>()

    private lateinit var rootView: View

    private val locationManager
        get() = YoModel.locationManager

    private val searchView: LocationSearchView
        get() = rootView.findViewById<LocationSearchView>(R.id.search_view_root)

    private val suggestionsSection: View
        get() = rootView.findViewById<View>(R.id.suggestions_section)

    private val customLayoutId: Int
        get() = arguments?.getInt("custom_layout", 0) ?: 0
    private val isInitialHomeSearch: Boolean
        get() = arguments?.getBoolean("initial_home_search") ?: false
    private val isGdprEnabled: Boolean
        get() = arguments?.getBoolean("gdpr_enabled") ?: false
    private val isPickerMode: Boolean
        get() = arguments?.getBoolean("is_picker_mode") ?: false

    private var snackbar: Snackbar? = null
    private var orientation = 0
    private var itemTouchHelper: ItemTouchHelper? = null
    private var adapter: SearchAdapter? = null
    private var keyboardVisible : Boolean = false

    private fun bindViewModel() {
        // This stores the fragment's own keyboardVisible field, not the event payload, so the
        // field must be updated before this fires.
        viewModel.keyboardVisibleChanged.onEvent {
            UiOptions.Hud.locationSearchController.isKeyboardVisible = keyboardVisible
        }
        viewModel.items.onEvent { items: List<SuggestionItem>? ->
            if (items != null) {
                searchView.items = items
            }
        }
        viewModel.selectedIndex.onEvent { index: Int? ->
            if (index != null) {
                searchView.selectedIndex = index
            }
        }
        viewModel.searchViewMode.onEvent { mode: Int? ->
            if (mode != null) {
                applySearchViewMode(mode)
            }
        }
        viewModel.cursorPosition.onEvent { position: Int? ->
            if (position != null) {
                searchView.cursorPosition = position
            }
        }
        viewModel.selectionRange.onEvent { range: Array<Int>? ->
            if (range != null) {
                searchView.setSelectionRange(range[0], range[1])
            }
        }
        viewModel.state.onEvent { state: State? ->
            if (state != null) {
                searchView.state = state
            }
        }
        viewModel.currentLocationController.changeEvent.onEvent { searchView.currentLocation = it as GeoLocationButton }
        viewModel.editorHint.onEvent { hint: String? ->
            if (hint != null) {
                searchView.editorHint = hint
            }
        }
        viewModel.searchText.onEvent { text: String? ->
            if (text != null) {
                searchView.setSearchText(text)
            }
        }
        viewModel.searchTextUpdate.onEvent { searchView.updateSearchText(it) }
        viewModel.searchTextClear.onEvent { searchView.clearSearchText(it) }
        viewModel.searchDone.onEvent { searchView.finishSearch() }
        viewModel.searchSubmit.onEvent { searchView.submitQuery() }
        viewModel.searchFocus.onEvent { searchView.setFocused(true) }
        viewModel.locationEvent.onEvent { event: ActivityRequest? ->
            if (event != null) {
                handleLocationEvent(event)
            }
        }
        viewModel.locationPermissionRequest.onEvent { requestLocationPermissions() }
        viewModel.searchTextSet.onEvent { text: String? ->
            if (text != null) {
                searchView.setText(text)
            }
        }
        viewModel.setOnItemDeleteListener { position: Int, item: LocationListItem ->
            showDeleteSnackbar(position, item)
        }
    }

    private fun requestLocationPermissions() {
        requireActivity().let {
            BackPressedHandler(this, it).register()
        }
    }

    private fun handleLocationEvent(event: ActivityRequest) {
        when (event.code) {
            // Only request code 11 is handled, by opening the system location settings. Other
            // codes are ignored.
            11 -> {
                val activity = requireActivity()
                DisplayUtils2.showLocationSettings(activity)
            }
        }
    }

    private fun onOrientationChanged(orientation: Int) {
        // Only a switch to portrait reopens search. Other orientations return silently.
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            return
        }
        Log2.i(logTag, "onOrientationChangedTo: $orientation reopening search")
        reopenEvent.dispatch()
    }

    private fun showDeleteSnackbar(position: Int, item: LocationListItem) {
        // Only one undo snackbar exists at a time. A newer delete dismisses the older one first.
        var wasVisible = snackbar != null
        if (snackbar != null) {
            snackbar!!.dismiss()
        }
        snackbar = null
        Logger.i(logTag, "showSnackbar: ${item.getLocationId()}, previous visible $wasVisible")
        searchView.cursorPosition = position
        // Read the keyboard state before setFocused, which may change it, and keep that earlier
        // value in the fragment field.
        val wasKeyboardVisible = searchView.keyboardVisibleSignal.value as Boolean
        searchView.setFocused(true)
        keyboardVisible = wasKeyboardVisible
        val callback: Snackbar.Callback =
            object : Snackbar.Callback() {
                private var handled = false
                override fun onDismissed(snackbar: Snackbar?, event: Int) {
                    // DISMISS_EVENT_ACTION means Undo was pressed; the restore happens in
                    // onUndoClicked, not here. The handled flag keeps the remaining steps to a
                    // single run even if dismissal is reported twice.
                    val cancel = event == Snackbar.Callback.DISMISS_EVENT_ACTION
                    Logger.i(
                        logTag,
                        "showSnackbar: dismiss for " + item.getLocationId() + ", cancelled " + cancel + ", event=" + event
                    )
                    // Clear the field on any dismissal so onStop and the next delete never dismiss
                    // a stale snackbar.
                    this@LocationSearchFragment.snackbar = null
                    if (cancel) return
                    if (handled) return
                    handled = true
                }

                override fun onShown(snackbar: Snackbar?) {
                    Logger.i(logTag, "showSnackbar: shown " + item.getLocationId())
                    // The field is assigned both after show() and in onShown, so it holds the live
                    // snackbar either way.
                    this@LocationSearchFragment.snackbar = snackbar
                }
            }
        val newSnackbar = Snackbar.make(searchView, Localizer.get("Delete"), Snackbar.LENGTH_SHORT)
        newSnackbar.setAction(Localizer.get("Undo")) { view: View -> onUndoClicked(position, item, view) }
        newSnackbar.addCallback(callback)
        newSnackbar.show()
        snackbar = newSnackbar
    }

    private fun onUndoClicked(position: Int, item: LocationListItem, view: View) {
        viewModel.restoreItem(position, item)
    }

    private fun applyWindowInsets(paddedView: View, view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        // Only top and bottom padding come from the insets. Left and right padding stay as laid
        // out.
        val coreInsets = windowInsets.getInsets(WindowInsetsCompat.Type.a() or WindowInsetsCompat.Type.systemBars())
        paddedView.setPadding(paddedView.paddingLeft, coreInsets.top, paddedView.paddingRight, coreInsets.bottom)
        return windowInsets
    }

    private fun observeSearchView() {
        searchView.isPersonalizedAdsEnabled = isGdprEnabled
        // Bind the view model only once. The view may already be bound when this runs again.
        if (!searchView.isBound()) {
            searchView.bind(viewModel)
        }
        searchView.keyboardVisibleSignal.addListener { visible ->
            if (visible != null) {
                keyboardVisible = visible
            }
        }
        searchView.searchPressed.addListener { viewModel.onBackPressed() }
        searchView.queryChanged.addListener { query ->
            if (query != null) {
                viewModel.onQueryChanged(
                    query
                )
            }
        }
        searchView.clearPressed.addListener { viewModel.onClearPressed() }
        searchView.resetPressed.addListener { viewModel.onResetPressed() }
        val voiceEnabled : Boolean = SpeechUtils.isVoiceEnabled(requireContext())
        searchView.searchViewItemCallback.itemClick.addListener { item ->
            viewModel.onItemClick(
                item as LocationListItem
            )
        }
        // Register the loaded callback before selecting the suggestion, so the load result cannot
        // arrive with no listener attached. checkNotNull throws if the bundle is missing.
        searchView.searchViewItemCallback.itemLoad.addListener { bundle ->
            checkNotNull(bundle)
            viewModel.suggestionsLoaded.addLambdaPersistent(
                ItemsLoadedCallback(
                    this,
                    bundle
                )
            )
            viewModel.onSuggestionSelected(
                bundle.item as LocationListItem
            )
        }
        searchView.searchViewItemCallback.itemFavorite.addListener { item ->
            if (item != null) {
                viewModel.onItemFavoriteClick(item)
            }
        }
        searchView.searchViewItemCallback.itemDelete.addListener { item ->
            if (item != null) {
                viewModel.onItemDelete(item)
            }
        }
        searchView.refreshSignal.addListener { viewModel.onRefresh() }
        searchView.setVoiceEnabled(voiceEnabled)
        val searchAdapter = SearchAdapter()
        adapter = searchAdapter
        val touchHelper = ItemTouchHelper(searchAdapter)
        itemTouchHelper = touchHelper
        // Positions are mapped to view model items before the move, so the adapter and the view
        // model must agree on indexing.
        searchAdapter.setOnItemMoveListener { fromPosition: Int, toPosition: Int ->
            viewModel.onItemMove(viewModel.getItemAt(fromPosition), viewModel.getItemAt(toPosition))
        }
        searchAdapter.setOnItemSwipeListener { index: Int ->
            val list = viewModel.items.getValue() as List<SuggestionItem>
            Logger.i(
                logTag, "onItemSwipe: list items=" + viewModel.items.getValue()
            )
            // An index past the end of the list is only recorded as crash keys (state ordinal and
            // both item counts). The swipe is still forwarded unchanged.
            if (index > list.size - 1) {
                val state = viewModel.state.getValue() as State
                CrashReporter.setIntKey("searchState", state.ordinal)
                CrashReporter.setIntKey("searchViewItemsCount", searchView.itemCount)
                CrashReporter.setIntKey("listItemCount", (viewModel.items.getValue() as List<SuggestionItem>).size)
            }
            viewModel.onItemSwipe(index)
        }
        searchView.attachItemTouchHelper(touchHelper)
    }

    private fun applySearchViewMode(mode: Int) {
        searchView.setMode(mode)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val tablet = resources.getBoolean(R.bool.is_tablet)
        val orientation = resources.configuration.orientation
        // The field starts at 0, which matches no orientation constant, so the first configuration
        // change always counts as a change.
        val orientationChanged = this.orientation != orientation
        if (!tablet && orientationChanged) {
            // Width is forced to 420dp only when entering landscape. Going back to portrait leaves
            // the width as it is and asks the host to reopen search instead.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                val layoutParams = searchView.layoutParams
                layoutParams.width = DisplayUtils.dpToPx(context, 420)
                searchView.layoutParams = layoutParams
            }
            onOrientationChanged(orientation)
        }
        this.orientation = orientation
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.permissionChecker = ActivityPermissionChecker(requireActivity(), SafStorage.storageMigrator)
        Logger.i(logTag, "onCreate: isInitialHomeSearch=$isInitialHomeSearch")
        viewModel.isInitialHomeSearch = isInitialHomeSearch
        viewModel.isPickerMode = isPickerMode
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Logger.i(logTag, "doCreateView")
        // A custom_layout argument of 0 or missing selects the default layout. The picker instance
        // passes its own.
        val result = inflater.inflate(if (customLayoutId > 0) customLayoutId else R.layout.location_search_fragment, container, false)
        rootView = result
        return result
    }

    override fun onDestroyView() {
        Logger.i(logTag, "onDestroyView")
        // Tear down the view model before disposing the search view, then drop reopenEvent
        // listeners so a host that is gone is never called.
        viewModel.viewDestroyed()
        viewModel.release()
        tracker.clearSelection()
        rootView.setOnTouchListener(null)
        searchView.dispose()
        reopenEvent.clear2()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        viewModel.resume()
    }

    /**
     * The view model state is written as a flat map into the bundle. onViewCreated reads it back
     * with BundleMapper before start().
     */
    override fun onSaveInstanceState(outState: Bundle) {
        val bundleMap = LinkedHashMap<String, Any>()
        viewModel.saveState(bundleMap)
        BundleConverter.putMap(bundleMap, outState)
    }

    override fun onStop() {
        // Dismissing here lets the callback clear the field before the fragment stops.
        if (snackbar != null) {
            snackbar!!.dismiss()
        }
        snackbar = null
        tracker.hide()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Logger.i(logTag, "onViewCreated")
        val context = requireContext()
        if (DeviceUtils.shouldApplyInsets(context)) {
            ViewCompat.setOnApplyWindowInsetsListener(view) { insetsView, windowInsets -> applyWindowInsets(view, insetsView, windowInsets) }
        }
        val tablet = resources.getBoolean(R.bool.is_tablet)
        val orientation = resources.configuration.orientation
        if (tablet || orientation == Configuration.ORIENTATION_LANDSCAPE) {
            val layoutParams = searchView.layoutParams
            layoutParams.width = DisplayUtils.dpToPx(context, 420)
            searchView.layoutParams = layoutParams
        }

        rootView.setOnTouchListener(rootTouchListener)
        // Search view listeners are attached before the view model emits. The keyboard flag and
        // saved state are applied before start(), so the first emissions already reflect them.
        observeSearchView()
        bindViewModel()
        // Keyboard visibility persists across instances through UiOptions and is written back on
        // keyboardVisibleChanged.
        keyboardVisible = UiOptions.Hud.locationSearchController.isKeyboardVisible
        viewModel.keyboardVisible = keyboardVisible
        savedInstanceState?.let { viewModel.restoreState(BundleMapper.fromBundle(it)) }
        viewModel.start()
        searchView.setActive(true)
        // If the keyboard was visible last time, the query is submitted again so results show at
        // once.
        if (keyboardVisible) {
            searchView.submitQuery()
        }
        // The geolocation prompt state is forced only for the initial home search while
        // geolocation is off. It overrides whatever state the view model set.
        if (isInitialHomeSearch && !locationManager.isGeoLocationEnabled) {
            searchView.state = State.STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION
        }
        rootView.setVisibility(View.VISIBLE)
        val showAnimator = ShowAnimator(suggestionsSection)
        showAnimator.duration = 300
        showAnimator.start()
    }

    @SuppressLint("ClickableViewAccessibility")
    private val rootTouchListener = object : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // Only ACTION_DOWN inside a visible search view is judged. On a tablet in landscape,
            // or on any large screen, every such touch counts as outside. Returning true consumes
            // the touch so nothing underneath reacts to it.
            if (searchView.getGlobalVisibleRect(visibleRect) && event.action == MotionEvent.ACTION_DOWN) {
                // This also overwrites the field used by onConfigurationChanged, so a later config
                // change compares against the orientation seen at the last touch.
                orientation = resources.configuration.orientation
                val landscape: Boolean = orientation == Configuration.ORIENTATION_LANDSCAPE
                if (isTouchOutside(event) || Devices.isTablet() && landscape || Devices.isLargeScreen()) {
                    viewModel.onOutsideTouch()
                    return true
                }
            }
            return false
        }

        // A touch below the search view counts, unless it starts at the screen's left or right edge
        private fun isTouchOutside(event: MotionEvent): Boolean {
            // Before Q any touch below the search view counts, edges included. From Q on, touches
            // starting within 48dp of the left or right screen edge are ignored.
            if (
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                event.getRawY() > visibleRect.bottom
            ) {
                return true
            }
            // For example, at density 2.75 on a 1080px-wide screen, sideMin is 132px, so rawX
            // below 132 or above 948 is an edge touch.
            val sideMin = DisplayUtils.dpToPx(activity, 48)
            val display = DisplayUtils2.getScreenSize(checkNotNull(activity))
            val fromSide = event.rawX < sideMin || event.rawX > display.x - sideMin
            val fromBottom = event.getRawY() > visibleRect.bottom && !fromSide
            return fromBottom
        }
    }

    override fun handleBackPressed(): Boolean {
        return viewModel.onBackPressed()
    }

    companion object {
        /**
         * Neither picker mode nor a custom layout is set here, so the default search layout is
         * used.
         */
        fun newInstance(initialHomeSearch: Boolean, gdprEnabled: Boolean): LocationSearchFragment {
            val args = Bundle()
            args.putBoolean("initial_home_search", initialHomeSearch)
            args.putBoolean("gdpr_enabled", gdprEnabled)
            val instance = LocationSearchFragment()
            instance.arguments = args
            return instance
        }

        fun newPickerInstance(): LocationSearchFragment {
            val args = Bundle()
            args.putBoolean("is_picker_mode", true)
            args.putInt("custom_layout", R.layout.location_picker_fragment)
            val instance = LocationSearchFragment()
            instance.arguments = args
            return instance
        }

        /**
         * Missing boolean keys yield false, so a bare bundle reports an unchanged, unrenamed
         * location.
         */
        fun createLocationResult(bundle: Bundle): LocationResult {
            val result = LocationResult()
            result.locationId = BundleMapper.getString(bundle, "extra_location_id")
            result.changed = bundle.getBoolean("exta_location_changed", false)
            result.renamed = bundle.getBoolean("extra_location_renamed", false)
            return result
        }
    }
}
