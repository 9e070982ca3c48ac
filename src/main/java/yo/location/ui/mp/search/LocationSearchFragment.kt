/*
 * Runs a location search screen by connecting a LocationSearchView to a LocationSearchController
 * in both directions. observeSearchView sends view events such as typing, swipes, presses and
 * keyboard changes into the controller, and bindViewModel sends controller signals such as items,
 * state, hint and focus back to the view. onCreate passes the argument flags to the controller.
 * onViewCreated wires everything, restores saved state and starts the controller, and
 * onDestroyView releases it. The keyboard flag is shared through UiOptions.Hud, and a single
 * delete snackbar with Undo is tracked in a field. On phones, a turn to portrait dispatches
 * reopenEvent.
 */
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
import com.google.android.material.snackbar.Snackbar
import app.state.Devices
import app.diagnostics.CrashReporter
import app.locale.Localizer
import yo.app.R
import app.log.Logger
import app.common.Log2
import permission.ui.ActivityPermissionChecker
import app.data.result.ActivityRequest
import app.location.LocationResult
import rs.lib.mp.event.Signal
import search.SwipeCallback
import app.globals.SafStorage
import app.core.SuggestionItem
import suggest.SuggestionTracker
import app.activity.BaseFragment
import bundle.BundleConverter
import bundle.BundleMapper
import app.system.DeviceUtils
import app.display.DisplayUtils
import app.display.DisplayUtils2
import android.content.Intent
import android.speech.RecognizerIntent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.UiOptions
import yo.location.ui.mp.search.LocationSearchController.State
import yo.location.ui.mp.search.view.LocationSearchView

/**
 * Arguments are read through getters on every access, so they must be set before onCreate runs, as
 * the companion factories do.
 */
class LocationSearchFragment : BaseFragment() {
    init {
        logTag = "LocationSearchFragment"
    }

    /**
     * Shared scratch rectangle: onTouch fills it through getGlobalVisibleRect, and isTouchOutside
     * then reads its bottom edge in the same call.
     */
    private val visibleRect = Rect()
    internal val tracker = SuggestionTracker()

    /**
     * Capability flags come from the SDK level: runtime permissions from API 23 (M) and scoped
     * storage from API 30 (R).
     */
    val controller = LocationSearchController().also {
        it.isRuntimePermissionsSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        it.isScopedStorageSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
    }

    /**
     * Dispatched with a null payload when a phone turns to portrait; its subscribers are cleared
     * in onDestroyView.
     */
    @JvmField
    val reopenEvent = Signal<Any>()

    /** The main window's name for reopenEvent: the search asks to be shown again. */
    val onReshowRequest: Signal<Any>
        get() = reopenEvent

    private lateinit var rootView: View

    private val locationManager
        get() = YoModel.locationManager

    /**
     * Looked up on every access and asserted non-null, so any use before doCreateView assigns
     * rootView throws.
     */
    internal val searchView: LocationSearchView
        get() = rootView.findViewById<LocationSearchView>(R.id.search_view_root)!!

    private val suggestionsSection: View
        get() = rootView.findViewById<View>(R.id.suggestions_section)!!

    /**
     * Defaults to 0 when absent; doCreateView uses this id only when it is greater than 0.
     */
    private val customLayoutId: Int
        get() = arguments?.getInt("custom_layout", 0) ?: 0
    private val isInitialHomeSearch: Boolean
        get() = arguments?.getBoolean("initial_home_search") ?: false
    private val isGdprEnabled: Boolean
        get() = arguments?.getBoolean("gdpr_enabled") ?: false
    private val isPickerMode: Boolean
        get() = arguments?.getBoolean("is_picker_mode") ?: false

    private var snackbar: Snackbar? = null
    /**
     * Last seen orientation, also refreshed by the root touch listener. It starts at 0, which
     * matches no orientation value, so the first onConfigurationChanged always counts as a change.
     */
    private var orientation = 0
    private var itemTouchHelper: ItemTouchHelper? = null
    private var adapter: SwipeCallback? = null
    /**
     * Mirrors the view's keyboard state. It is seeded from UiOptions in onViewCreated and written
     * back there whenever the controller reports a keyboard change.
     */
    private var keyboardVisible : Boolean = false

    /**
     * Null payloads are dropped by every handler that takes a value, so the view keeps its last
     * items, state, hint or text.
     */
    private fun bindViewModel() {
        controller.keyboardVisibleChanged.add {
            // Stores the fragment field, not a signal value, so the pre-focus value kept by
            // showDeleteSnackbar is what persists.
            UiOptions.Hud.locationSearchController.isKeyboardVisible = keyboardVisible
        }
        controller.items.add { items: List<SuggestionItem>? ->
            if (items != null) {
                searchView.showItems(items)
            }
        }
        controller.itemChangeSignal.add { index: Int? ->
            if (index != null) {
                searchView.notifyChanged(index)
            }
        }
        controller.state.add { state: State? ->
            if (state != null) {
                searchView.state = state
            }
        }
        controller.searchHint.add { hint: String? ->
            if (hint != null) {
                searchView.editorHint = hint
            }
        }
        controller.searchDone.add { searchView.hideKeyboard(true) }
        controller.searchFocus.add {
            searchView.requestEditorFocus(true)
            searchView.showKeyboard()
        }
        controller.onActivityRequest.add { event: ActivityRequest? ->
            if (event != null) {
                handleLocationEvent(event)
            }
        }
        controller.locationPermissionRequest.add { requestLocationPermissions() }
        controller.searchText.add { text: String? ->
            if (text != null) {
                searchView.setText(text)
            }
        }
        // The deleted item and its position go to the snackbar, so that Undo can put it back at
        // the same index.
        controller.setOnItemDeleteListener { position: Int, item: LocationListItem ->
            showDeleteSnackbar(position, item)
        }
    }

    /**
     * Answers the controller's permission request by adding a BackPressedHandler to the activity's
     * dispatcher. It is tied to this fragment's lifecycle, so it is removed when the fragment is
     * destroyed.
     */
    private fun requestLocationPermissions() {
        requireActivity().let {
            it.onBackPressedDispatcher.addCallback(this, BackPressedHandler(this, it))
        }
    }

    private fun handleLocationEvent(event: ActivityRequest) {
        // Only code 11 is acted on, by opening the location settings; requests with any other code
        // are ignored.
        when (event.code) {
            11 -> {
                val activity = requireActivity()
                DisplayUtils2.openLocationSettings(activity)
            }
        }
    }

    /**
     * Called only on phones after an orientation change; a change to landscape returns here
     * without reopening.
     */
    private fun onOrientationChanged(orientation: Int) {
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            return
        }
        Log2.i(logTag, "onOrientationChangedTo: $orientation reopening search")
        reopenEvent.dispatch(null)
    }

    private fun showDeleteSnackbar(position: Int, item: LocationListItem) {
        // Any earlier delete snackbar is dismissed first, so at most one delete is pending.
        // wasVisible is used only for the log.
        var wasVisible = snackbar != null
        if (snackbar != null) {
            snackbar!!.dismiss()
        }
        snackbar = null
        Logger.i(logTag, "showSnackbar: ${item.locationId}, previous visible $wasVisible")
        // Read the keyboard state before the editor takes focus, which may change it, and keep that
        // earlier value in the fragment field.
        val wasKeyboardVisible = searchView.keyboardShown.value
        searchView.requestEditorFocus(true)
        keyboardVisible = wasKeyboardVisible
        val callback: Snackbar.Callback =
            object : Snackbar.Callback() {
                private var handled = false
                override fun onDismissed(snackbar: Snackbar?, event: Int) {
                    // Tapping Undo dismisses with DISMISS_EVENT_ACTION, and the item was already
                    // restored in onUndoClicked. Timeout, swipe or manual dismissal fall through
                    // instead, and handled lets that path run once per callback.
                    val cancel = event == Snackbar.Callback.DISMISS_EVENT_ACTION
                    Logger.i(
                        logTag,
                        "showSnackbar: dismiss for " + item.locationId + ", cancelled " + cancel + ", event=" + event
                    )
                    // The field is cleared on every kind of dismissal, before the early returns.
                    this@LocationSearchFragment.snackbar = null
                    if (cancel) return
                    if (handled) return
                    handled = true
                }

                override fun onShown(snackbar: Snackbar?) {
                    Logger.i(logTag, "showSnackbar: shown " + item.locationId)
                    // Set again when shown, matching the assignment made right after show().
                    this@LocationSearchFragment.snackbar = snackbar
                }
            }
        // Anchored to the search view, with a short duration; the label and the action text are
        // localized.
        val newSnackbar = Snackbar.make(searchView, Localizer.get("Delete"), Snackbar.LENGTH_SHORT)
        newSnackbar.setAction(Localizer.get("Undo")) { view: View -> onUndoClicked(position, item, view) }
        newSnackbar.addCallback(callback)
        newSnackbar.show()
        snackbar = newSnackbar
    }

    /**
     * Puts the item back at the position it was swiped from.
     */
    private fun onUndoClicked(position: Int, item: LocationListItem, view: View) {
        controller.restoreItem(position, item)
    }

    /**
     * Pads the root view top and bottom by the larger of the cutout and system-bar insets, and
     * keeps its own left and right padding. For a 24px top bar and 48px bottom bar, the padding
     * becomes 24 and 48. The insets are returned unchanged so children still receive them.
     */
    private fun applyWindowInsets(paddedView: View, view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val coreInsets = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout() or WindowInsetsCompat.Type.systemBars())
        paddedView.setPadding(paddedView.paddingLeft, coreInsets.top, paddedView.paddingRight, coreInsets.bottom)
        return windowInsets
    }

    /**
     * The isBound check stops the view from being bound to the controller twice when the view is
     * wired again.
     */
    private fun observeSearchView() {
        searchView.setPersonalizedAdsEnabled(isGdprEnabled)
        if (!searchView.isBound) {
            searchView.bind(controller)
        }
        // A keyboard change updates both the fragment field and the controller, which later feeds
        // keyboardVisibleChanged.
        searchView.keyboardShown.add { visible ->
            if (visible != null) {
                keyboardVisible = visible
                controller.keyboardVisible = visible
            }
        }
        searchView.backEvent.add { controller.onBackPressed() }
        searchView.textEvent.add { query ->
            if (query != null) {
                controller.onQueryChanged(
                    query
                )
            }
        }
        searchView.clearEvent.add { controller.onClearPressed() }
        searchView.retryEvent.add { controller.onResetPressed() }
        searchView.voiceEvent.add { controller.onVoiceClick() }
        // Voice search is enabled only when some activity can handle the speech-recognition
        // intent; it is applied further down.
        val voiceEnabled : Boolean = DisplayUtils2.canHandleIntent(requireContext(), Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH))
        searchView.searchViewItemCallback.deleteSignal.add { item ->
            controller.onItemClick(
                item as LocationListItem
            )
        }
        // checkNotNull throws IllegalStateException on a null bundle. The persistent
        // ItemsLoadedCallback is registered before onSuggestionSelected, so it is already
        // listening when suggestionsLoaded fires.
        searchView.searchViewItemCallback.pressSignal.add { bundle ->
            checkNotNull(bundle)
            controller.suggestionsLoaded.addLambdaPersistent(
                ItemsLoadedCallback(
                    this,
                    bundle
                )
            )
            controller.onSuggestionSelected(
                bundle.item as LocationListItem
            )
        }
        searchView.searchViewItemCallback.infoSignal.add { item ->
            if (item != null) {
                controller.onItemFavoriteClick(item)
            }
        }
        searchView.searchViewItemCallback.removeSignal.add { item ->
            if (item != null) {
                controller.onItemDelete(item)
            }
        }
        searchView.setVoiceEnabled(voiceEnabled)
        // The SwipeCallback drives the ItemTouchHelper; both are kept in fields for the life of
        // the view.
        val searchAdapter = SwipeCallback()
        adapter = searchAdapter
        val touchHelper = ItemTouchHelper(searchAdapter)
        itemTouchHelper = touchHelper
        // Adapter positions are mapped to controller items before the move is reported.
        searchAdapter.setOnMoveListener { fromPosition: Int, toPosition: Int ->
            controller.onItemMove(controller.getItemAt(fromPosition), controller.getItemAt(toPosition))
        }
        searchAdapter.setOnSwipedListener { index: Int ->
            val list = controller.items.value
            Logger.i(
                logTag, "onItemSwipe: list items=" + controller.items.value
            )
            // An index past the last item, for example 3 in a 3-item list since 3 > 2, records the
            // search state, view count and list count as crash keys. The index is still passed to
            // onItemSwipe afterwards.
            if (index > list.size - 1) {
                val state = controller.state.value
                CrashReporter.setIntKey("searchState", state.ordinal)
                CrashReporter.setIntKey("searchViewItemsCount", searchView.itemCount)
                CrashReporter.setIntKey("listItemCount", controller.items.value.size)
            }
            controller.onItemSwipe(index)
        }
        searchView.setItemTouchHelper(touchHelper)
    }

    /**
     * Tablets only record the new orientation. On a phone, a real change to landscape narrows the
     * search view to 420dp, and then onOrientationChanged may reopen the search.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val tablet = resources.getBoolean(R.bool.is_tablet)
        val orientation = resources.configuration.orientation
        val orientationChanged = this.orientation != orientation
        if (!tablet && orientationChanged) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                val layoutParams = searchView.layoutParams
                layoutParams.width = DisplayUtils.dpToPx(requireContext(), 420)
                searchView.layoutParams = layoutParams
            }
            onOrientationChanged(orientation)
        }
        this.orientation = orientation
    }

    /**
     * The permission checker and mode flags are given to the controller here, before onViewCreated
     * starts it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        controller.permissionChecker = ActivityPermissionChecker(requireActivity(), SafStorage.storageMigrator)
        Logger.i(logTag, "onCreate: isInitialHomeSearch=$isInitialHomeSearch")
        controller.isInitialHomeSearch = isInitialHomeSearch
        controller.isPickerMode = isPickerMode
    }

    /**
     * The picker supplies its own layout id through the arguments; otherwise the default search
     * layout is inflated. rootView backs every view getter.
     */
    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Logger.i(logTag, "doCreateView")
        val result = inflater.inflate(if (customLayoutId > 0) customLayoutId else R.layout.location_search_fragment, container, false)
        rootView = result
        return result
    }

    /**
     * The controller is torn down and the listeners and reopen subscribers are removed while
     * rootView is still valid, before super runs.
     */
    override fun onDestroyView() {
        Logger.i(logTag, "onDestroyView")
        controller.viewDestroyed()
        controller.release()
        tracker.clearSelection()
        rootView.setOnTouchListener(null)
        searchView.release()
        reopenEvent.clear2()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        controller.resume()
    }

    /**
     * The controller writes its state into an insertion-ordered map, which is copied into the
     * bundle. onViewCreated reads it back before starting the controller.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        val bundleMap = LinkedHashMap<String, Any>()
        controller.saveState(bundleMap)
        BundleConverter.putMap(bundleMap, outState)
    }

    /**
     * Dismissing here fires onDismissed with a non-action event, so a pending delete is not undone
     * when the screen stops.
     */
    override fun onStop() {
        if (snackbar != null) {
            snackbar!!.dismiss()
        }
        snackbar = null
        tracker.hide()
        super.onStop()
    }

    /**
     * Order matters: the view is wired before the controller, the keyboard flag is seeded, saved
     * state is restored, and only then is start() called, followed by any state override and the
     * fade-in.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Logger.i(logTag, "onViewCreated")
        val context = requireContext()
        if (DeviceUtils.shouldApplyInsets(context)) {
            ViewCompat.setOnApplyWindowInsetsListener(view) { insetsView, windowInsets -> applyWindowInsets(view, insetsView, windowInsets) }
        }
        val tablet = resources.getBoolean(R.bool.is_tablet)
        val orientation = resources.configuration.orientation
        // Tablets in any orientation, or phones created in landscape, get the 420dp width.
        if (tablet || orientation == Configuration.ORIENTATION_LANDSCAPE) {
            val layoutParams = searchView.layoutParams
            layoutParams.width = DisplayUtils.dpToPx(requireContext(), 420)
            searchView.layoutParams = layoutParams
        }

        rootView.setOnTouchListener(rootTouchListener)
        observeSearchView()
        bindViewModel()
        // The keyboard flag persisted in UiOptions is the starting point for both the field and
        // the controller.
        keyboardVisible = UiOptions.Hud.locationSearchController.isKeyboardVisible
        controller.keyboardVisible = keyboardVisible
        savedInstanceState?.let { controller.restoreState(BundleMapper.fromBundle(it)) }
        controller.start()
        // If the keyboard was visible last time, it is shown again so typing goes on at
        // once.
        if (keyboardVisible) {
            searchView.showKeyboard()
        }
        // This override runs after start(), so it replaces whatever state the controller just
        // published.
        if (isInitialHomeSearch && !locationManager.isGeoLocationEnabled()) {
            searchView.state = State.STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION
        }
        rootView.setVisibility(View.VISIBLE)
        // The suggestions section fades from fully transparent to opaque over 300 ms.
        suggestionsSection.alpha = 0f
        suggestionsSection.animate().alpha(1f).setDuration(300).start()
    }

    /**
     * Acts only on ACTION_DOWN while the search view is visible on screen, and refreshes the
     * orientation field as a side effect. A touch outside, or any down touch on a landscape tablet
     * or a large screen, is passed to onOutsideTouch and consumed; every other touch falls
     * through.
     */
    @SuppressLint("ClickableViewAccessibility")
    private val rootTouchListener = object : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (searchView.getGlobalVisibleRect(visibleRect) && event.action == MotionEvent.ACTION_DOWN) {
                orientation = resources.configuration.orientation
                val landscape: Boolean = orientation == Configuration.ORIENTATION_LANDSCAPE
                if (isTouchOutside(event) || Devices.isTablet() && landscape || Devices.isLargeScreen()) {
                    controller.onOutsideTouch()
                    return true
                }
            }
            return false
        }

        // A touch below the search view counts, unless it starts at the screen's left or right edge
        private fun isTouchOutside(event: MotionEvent): Boolean {
            // Below API 29 (Q), any touch below the view counts, with no edge exclusion.
            if (
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                event.getRawY() > visibleRect.bottom
            ) {
                return true
            }
            // From Q on, touches within 48dp of the left or right edge are excluded. With sideMin
            // at 144px on a 1080px-wide screen, x=100 or x=1000 is ignored, while x=500 below the
            // view counts.
            val sideMin = DisplayUtils.dpToPx(requireActivity(), 48)
            val display = resources.displayMetrics
            val fromSide = event.rawX < sideMin || event.rawX > display.widthPixels - sideMin
            val fromBottom = event.getRawY() > visibleRect.bottom && !fromSide
            return fromBottom
        }
    }

    /**
     * The controller decides whether the back press was consumed.
     */
    override fun handleBackPressed(): Boolean {
        return controller.onBackPressed()
    }

    companion object {
        /**
         * No custom layout is set, so the default search layout is used and picker mode stays off.
         */
        fun newInstance(initialHomeSearch: Boolean, gdprEnabled: Boolean): LocationSearchFragment {
            val args = Bundle()
            args.putBoolean("initial_home_search", initialHomeSearch)
            args.putBoolean("gdpr_enabled", gdprEnabled)
            val instance = LocationSearchFragment()
            instance.arguments = args
            return instance
        }

        /**
         * Turns on picker mode and swaps in the picker layout through custom_layout.
         */
        fun newPickerInstance(): LocationSearchFragment {
            val args = Bundle()
            args.putBoolean("is_picker_mode", true)
            args.putInt("custom_layout", R.layout.location_picker_fragment)
            val instance = LocationSearchFragment()
            instance.arguments = args
            return instance
        }

        /**
         * The id is read through BundleMapper, and both flags default to false when their keys are
         * absent.
         */
        fun readResult(bundle: Bundle): LocationResult {
            val result = LocationResult()
            result.locationId = BundleMapper.getString(bundle, "extra_location_id")
            result.changed = bundle.getBoolean("exta_location_changed", false)
            result.renamed = bundle.getBoolean("extra_location_renamed", false)
            return result
        }
    }
}
