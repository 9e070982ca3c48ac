/*
 * Manages the landscape organizer fragment in MainFragment's child fragment manager: it opens the
 * organizer or pushes new params into an organizer already shown, hides it on a result, removes it
 * when a result invalidates it, and rebinds it after recreation. bindFragment wires the
 * organizer's PritaVanViewModel result, dispose-tick and selectionSource callbacks. A
 * selectionSource emission opens a LandscapeCategoryItemsFragment nested inside the organizer, and
 * that fragment's view model is bound so that its events reach the organizer model. Results reach
 * the caller's callback only when the host reports isAppReady; otherwise they wait in
 * pendingResult until flushPendingResult.
 */
package app.debug

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import bundle.BundleConverter
import bundle.BundleMapper
import viewmodel.CategoriesViewModel
import app.common.DebugFlags
import app.common.Log2
import app.diagnostics.Analytics2
import app.diagnostics.CrashReporter
import app.host.YoHost
import landscape.category.LandscapeCategoryItemsFragment
import app.landscape.ui.putResultExtras
import app.pritavan.LandscapeItem
import app.pritavan.PritaVanViewModel
import app.log.Logger
import app.util.Bundle2
import app.view.LandscapeComment
import app.view.LocationParams
import rs.lib.mp.event.fromLambda
import yo.app.R
import yo.host.ui.landscape.PritaVanFragment
import yo.host.ui.landscape.ViewModelFactory
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.UiOptions
import yo.lib.mp.model.ui.PritaVanResult

/**
 * Landscape organizer fragment (landscape selection) controller.
 */
class PritaVanController(mainFragment: MainFragment) {

    /**
     * Set by restore when a restored organizer was visible and has been hidden; onResume then
     * shows it again and clears the flag.
     */
    var organizerVisible = false
    /**
     * A result that arrived before the host was ready; flushPendingResult replays it.
     */
    var pendingResult: PritaVanResult? = null

    private val activity: Activity
        get() = host.requireActivity()

    /**
     * Looked up on each access, so it reflects the manager's current state, including after
     * recreation; the cast throws if the container holds another fragment type.
     */
    private val organizerFragment: PritaVanFragment?
        get() {
            return host.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) as PritaVanFragment?
        }

    private val hostFragment: MainFragment = mainFragment

    private fun getHostFragment(): MainFragment {
        return hostFragment
    }

    /**
     * Number of organizer fragments currently attached.
     */
    private var fragmentCount: Int = 0

    private var destroyed: Boolean = false

    /**
     * Identity of the categories model whose listeners are already added, so bindCategories never
     * adds them twice to the same model.
     */
    private var boundCategoriesModel: CategoriesViewModel? = null

    /**
     * Replaced only when a new organizer is opened; an organizer that is already visible keeps the
     * earlier callback.
     */
    private var resultCallback: ((PritaVanResult) -> Unit)? = null

    /**
     * Kept as one instance so that bindFragment's hasLambda check can recognise it; a null
     * emission throws here.
     */
    private val argsChangeListener: (Bundle2?) -> Unit = { showCategories(checkNotNull(it)) }

    /**
     * Stored instances so that unbindOrganizer can remove exactly the lambdas that showOrganizer
     * added.
     */
    private val beforeActivityOpenListener: (Any?) -> Unit = {
        Log2.log("PritaVanController.onBeforeActivityOpen()")
        hostFragment.onBeforeNativeWindowOpen()

    }

    private val afterActivityClosedListener: (Any?) -> Unit = {
        Log2.log("PritaVanController.onAfterActivityClosed()")
        hostFragment.onAfterNativeActivityClosed()
    }

    /**
     * The [MainFragment] that hosts this controller.
     */
    val host: MainFragment
        get() {
            return hostFragment
        }

    /**
     * Opens the organizer, or only updates its parameters when it is already shown.
     */
    fun openOrganizer(initData: Bundle?, resultCallback: ((PritaVanResult) -> Unit)?) {
        Logger.debug(TAG, "openPritaVan")
        // A visible organizer is kept: its menu, which showCategories turns off, is re-enabled and
        // the new params go straight to its view model.
        val fragment = this.organizerFragment
        if (fragment != null && !fragment.isHidden) {
            fragment.setMenuVisibility(true)
            Logger.info(TAG, "openPritaVan: skipping. Already opened!")
            val vm =
                ViewModelProvider(fragment, ViewModelFactory.instance).get(PritaVanViewModel::class.java)
            // With no initData the params take fromArgs defaults, e.g. isGalleryAvailable true and
            // isSelectionMode false.
            val bundle = initData ?: Bundle.EMPTY
            val params = fromArgs(Bundle2(BundleMapper.toMap(bundle)))
            vm.onParamsUpdated(params)
            return
        }
        this.resultCallback = resultCallback
        Analytics2.logEvent("open_landscape_organizer", null)
        val locationManager = YoHost.instance.model.locationManager
        val selectedId = locationManager.selectedId
        val landscapeManager = YoModel.landscapeManager
        // Preselects the landscape of the selected location; putAll below overwrites this key when
        // initData carries its own selectedLandscapeId.
        val landscapeId = landscapeManager.findLandscapeIdForLocationId(selectedId)
        val bundle = Bundle()
        bundle.putString("selectedLandscapeId", landscapeId)
        if (initData != null) {
            bundle.putAll(initData)
        }
        Log2.log("openPritaVan(), before native-window open")
        getHostFragment().onBeforeNativeWindowOpen()
        showOrganizer(bundle)
    }

    /**
     * Reuses an existing, possibly hidden organizer by rebinding and showing it, unless its view
     * model asks for a reload, in which case the old one is removed and a new one is added.
     */
    private fun showOrganizer(args: Bundle) {
        Logger.debug(TAG, "showPritaVan")
        YoHost.instance.locationRepositoryFactory.titleController.setTitle(activity, "Landscape Organizer")
        val fm = host.childFragmentManager

        var fragment = fm.findFragmentById(R.id.landscape_organizer_container)
        var ignoreArgsChange = false
        if (fragment != null) {
            val model = ViewModelProvider(fragment, ViewModelFactory.instance).get(PritaVanViewModel::class.java)
            val params = fromArgs(Bundle2(BundleMapper.toMap(args)))
            // A true result here leads to the fragment being removed and rebuilt below.
            ignoreArgsChange = model.shouldReloadParams(params)
        }
        if (ignoreArgsChange && fragment != null) {
            // removeOrganizer commits synchronously, so the container is empty before the new add.
            removeOrganizer()
            fragment = null
        }
        if (fragment == null) {
            // A counted fragment, including one whose add is still pending, blocks a second add;
            // the call then returns without showing anything.
            if (fragmentCount >= 1) {
                return
            }
            fragmentCount++
            val landscape_organizer_fragment = PritaVanFragment()
            // The consent flag is fixed at creation time and falls back to false when there is no
            // gdprController.
            args.putBoolean("enable_personalized_ads", YoModel.ad.gdprController?.canShowPersonalizedAds() ?: false)
            landscape_organizer_fragment.arguments = args
            // ViewModelProvider needs the fragment attached to its manager, so binding waits for
            // this event.
            landscape_organizer_fragment.fragmentAttached.addListener(fromLambda { e: Any? ->
                bindFragment(landscape_organizer_fragment)
            })
            landscape_organizer_fragment.fragmentDetached.subscribe {
                fragmentCount--

                check(!(fragmentCount != 0 && DebugFlags.checksEnabled))
                // With checks enabled the line above has already thrown for any nonzero count;
                // otherwise a leftover positive count, e.g. two attaches then one detach leaving
                // 1, is reported as a non-fatal exception.
                if (fragmentCount > 0) {
                    CrashReporter.setIntKey("fragmentCounter", fragmentCount)
                    CrashReporter.recordException(IllegalStateException("More than one fragment attached to the model"))
                }
            }
            // Actions that open a native activity notify the host first; results notify it after
            // the activity closes.
            landscape_organizer_fragment.actionEvent.addLambda(beforeActivityOpenListener)
            landscape_organizer_fragment.resultEvent.addLambda(afterActivityClosedListener)
            // The commit is asynchronous, so the attach event, and with it bindFragment, comes
            // later.
            fm.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .add(R.id.landscape_organizer_container, landscape_organizer_fragment)
                .commit()
        } else {
            bindFragment(fragment)
            reattachOrganizer(args)
        }
    }

    /**
     * Pushes parsed params into the organizer model, rebinds a categories fragment if one is
     * present and shows the organizer; it does nothing when no organizer exists.
     */
    private fun reattachOrganizer(args: Bundle) {
        val fragment = this.organizerFragment
        if (fragment == null) {
            return
        }
        val model = ViewModelProvider(fragment, ViewModelFactory.instance).get(PritaVanViewModel::class.java)
        val params = fromArgs(Bundle2(BundleMapper.toMap(args)))
        model.updateOrganizerParams(params)

        val categoriesFragment = this.findCategoriesFragment()
        if (categoriesFragment != null) {
            bindCategories()
        }

        host.childFragmentManager.beginTransaction().show(fragment).commit()
    }

    /**
     * Called from restore, reattach and showCategories; the identity check keeps repeated calls
     * from stacking listeners on one model.
     */
    private fun bindCategories() {
        val categoriesFragment = findCategoriesFragment()
        if (categoriesFragment == null) {
            return
        }
        val landscapeCategoriesModel =
            ViewModelProvider(categoriesFragment).get(CategoriesViewModel::class.java)
        if (landscapeCategoriesModel === boundCategoriesModel) {
            return
        }
        boundCategoriesModel = landscapeCategoriesModel
        // The categories fragment was found through the organizer, so the organizer exists here.
        val organizerFragment = checkNotNull(this.organizerFragment)
        val organizerModel =
            ViewModelProvider(organizerFragment, ViewModelFactory.instance).get(PritaVanViewModel::class.java)
        // Listeners are added once per categories model. Only selectionSource is cleared on
        // unbind.
        landscapeCategoriesModel.items.addLambda { organizerModel.onLandscapesDeletedFromCategory(it) }
        landscapeCategoriesModel.landscapeEdited.addLambda { if (it != null) organizerModel.onLandscapeEditedFromCategory(it) }
        // The organizer is resolved when the event fires; a null item or a removed organizer
        // throws.
        landscapeCategoriesModel.selectedLandscape.addPersistentListener(fromLambda { item: LandscapeItem? -> setSelectedLandscape(checkNotNull(item)) })
        landscapeCategoriesModel.surpriseSelected.addLambdaPersistent { organizerModel.onSurpriseSelected(checkNotNull(it)) }
        landscapeCategoriesModel.landscapeUnlocked.addLambda { if (it != null) organizerModel.onLandscapeUnlocked(it) }
    }

    /**
     * Clearing selectionSource lets bindFragment's hasLambda check add the listener again later;
     * the categories model listeners are left in place.
     */
    private fun unbindOrganizer() {
        val fragment = this.organizerFragment
        if (fragment == null) {
            return
        }
        val model = ViewModelProvider(fragment, ViewModelFactory.instance).get(PritaVanViewModel::class.java)
        model.selectionSource.clear2()
        fragment.actionEvent.removeLambda(beforeActivityOpenListener)
        fragment.resultEvent.removeLambda(afterActivityClosedListener)
    }

    /**
     * The categories fragment lives in the organizer's own child manager, so there is none without
     * an organizer.
     */
    private fun findCategoriesFragment(): LandscapeCategoryItemsFragment? {
        val fragment = this.organizerFragment
        if (fragment == null) {
            return null
        }
        return fragment.childFragmentManager.findFragmentById(R.id.landscape_categories_fragment) as LandscapeCategoryItemsFragment?
    }

    /**
     * Always hides first; a modified or invalidated result also removes the fragment, so the next
     * open builds a fresh one.
     */
    private fun handleResult(d: PritaVanResult) {
        this.hideOrganizer()
        if (d.isLandscapeModified || d.isInvalidated) {
            this.removeOrganizer()
        }
        // If, for example, a result arrives while the host is still starting, it is stored and the
        // callback waits for flushPendingResult.
        if (!getHostFragment().isAppReady()) {
            this.pendingResult = d
        } else {
            this.pendingResult = null
            getHostFragment().onAfterNativePopupClosed()
            val data = Intent()
            putResultExtras(d, data)
            val resultCallback = this.resultCallback
            resultCallback?.invoke(d)
            return
        }
    }

    /**
     * The title is cleared even when the fragment is already hidden; state-loss commit lets this
     * run after the state has been saved.
     */
    private fun hideOrganizer() {
        organizerVisible = false
        val titleController = YoHost.instance.locationRepositoryFactory.titleController
        val activity = this.activity
        titleController.setTitle(activity, null)
        val fm = host.childFragmentManager
        val fragment = fm.findFragmentById(R.id.landscape_organizer_container)
        if (fragment == null || !fragment.isVisible) {
            return
        }
        fm.beginTransaction()
            .hide(fragment)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
            .commitAllowingStateLoss()
    }

    /**
     * Runs on attach, on reuse and on restore; the hasLambda check keeps selectionSource from
     * getting a duplicate listener.
     */
    private fun bindFragment(fragment: Fragment) {
        val viewModel = ViewModelProvider(fragment, ViewModelFactory.instance).get(PritaVanViewModel::class.java)
        viewModel.setOnResult { this.handleResult(it) }
        // The dispose tick drops the whole fragment, so the next open rebuilds it.
        viewModel.setOnDisposeTimeTick { this.removeOrganizer() }
        if (!viewModel.selectionSource.hasLambda(argsChangeListener)) {
            viewModel.selectionSource.addLambda(argsChangeListener)
        }
    }

    private fun setSelectedLandscape(n: LandscapeItem) {
        val fragment = checkNotNull(this.organizerFragment)
        val model = ViewModelProvider(fragment, ViewModelFactory.instance).get(PritaVanViewModel::class.java)
        model.onLandscapeSelected(n)
    }

    /**
     * Turns off the organizer menu, which onBackPressed or openOrganizer turns back on, and
     * replaces the categories container with a new fragment built from args.
     */
    private fun showCategories(args: Bundle2) {
        val organizerFragment = this.organizerFragment
        if (organizerFragment != null) {
            organizerFragment.setMenuVisibility(false)
        }
        val categoriesFragment = LandscapeCategoryItemsFragment()
        val bundle = BundleConverter.toBundle(args.toMap())
        if (DebugFlags.verboseLogs) {
            Log2.info(
                "PritaVanController",
                "onMoreClick: parcel size=" + args.getString("categoryItem", "[]").encodeToByteArray().size
            )
        }
        categoriesFragment.arguments = bundle
        val fragment = checkNotNull(this.organizerFragment)
        val ft = fragment.childFragmentManager.beginTransaction()
        val container = R.id.landscape_categories_fragment
        ft.replace(container, categoriesFragment).commitAllowingStateLoss()
        bindCategories()
    }

    fun organize(initData: Bundle?, resultCallback: ((PritaVanResult) -> Unit)?) {
        openOrganizer(initData, resultCallback)
    }

    /**
     * handleResult clears pendingResult only once the host is ready; otherwise the result stays
     * stored for a later call.
     */
    fun flushPendingResult() {
        val d = pendingResult
        if (d != null) {
            handleResult(d)
        }
    }

    /**
     * After recreation the fragment found in the container is rebound; a visible one is hidden and
     * flagged so that onResume shows it again.
     */
    fun restore() {
        val organizerFragment = organizerFragment
        if (organizerFragment != null) {
            bindFragment(organizerFragment)
            if (!organizerFragment.isHidden) {
                if (DebugFlags.debugToasts) {
                    Toast.makeText(
                        activity,
                        "Landscape organizer restored and visible",
                        Toast.LENGTH_LONG
                    ).show()
                }
                host.childFragmentManager.beginTransaction().hide(organizerFragment).commitAllowingStateLoss()
                organizerVisible = true
            }
        }
        if (findCategoriesFragment() != null) {
            bindCategories()
        }
    }

    /**
     * Returns true if the back press was consumed by the organizer.
     */
    fun onBackPressed(): Boolean {
        val fragment = this.organizerFragment
        if (fragment == null) {
            return false
        }
        // Back closes the categories layer first and restores the organizer menu; otherwise the
        // organizer handles it, and if it does not, the host is notified, the organizer is hidden
        // and false lets the caller continue.
        if (fragment.isVisible) {
            val categories = this.findCategoriesFragment()
            if (categories != null) {
                val organizer = this.organizerFragment
                if (organizer != null) {
                    organizer.setMenuVisibility(true)
                }
                fragment.childFragmentManager.beginTransaction().remove(categories).commitAllowingStateLoss()
            } else {
                val done = fragment.handleBackPress()
                if (!done) {
                    getHostFragment().onAfterNativePopupClosed()
                    this.hideOrganizer()
                    return false
                }
            }
            return true
        }
        return false
    }

    /**
     * Only listeners are detached; the fragment stays in the manager, so restore can rebind it.
     */
    fun onDestroyView() {
        Logger.debug(TAG, "onDestroyView")
        destroyed = true
        unbindOrganizer()
    }

    /**
     * An empty Bundle reattaches with default params, e.g. scrollToMiddle false and
     * isCameraAvailable true.
     */
    fun onResume() {
        if (organizerVisible) {
            reattachOrganizer(Bundle())
            organizerVisible = false
        }
    }

    /**
     * A photo landscape was saved: the organizer is dropped, so that it is built again with the
     * new landscape on its next opening.
     */
    fun onPhotoLandscapeMade() {
        removeOrganizer()
    }

    /**
     * Unbinds before a synchronous removal, so later lookups in this call chain see an empty
     * container; fragmentCount drops through the detach event.
     */
    fun removeOrganizer() {
        Logger.info(TAG, "removePritaVan")
        val fragment = this.organizerFragment
        if (fragment == null) {
            return
        }
        this.unbindOrganizer()
        host.childFragmentManager.beginTransaction().remove(checkNotNull(this.organizerFragment)).commitNowAllowingStateLoss()
    }


    companion object {
        private const val TAG = "PritaVanController"

        /** The organizer fragment's name for fromArgs. */
        fun parseParams(args: Bundle2): LocationParams = fromArgs(args)

        /**
         * Maps bundle keys to LocationParams with their defaults, and derives the geolocation
         * flags from the current location manager.
         */
        fun fromArgs(args: Bundle2): LocationParams {
            val params = LocationParams()
            params.scrollToLandscapeId = args.getString("extra_scroll_to_landscape")
            params.scrollToMiddle = args.getBoolean("extra_scroll_to_middle", false)
            params.requestedLocationId = args.getString("locationId")
            params.resolvedLocationId = args.getString("resolvedLocationId")
            params.selectedLandscapeId = args.getString("selectedLandscapeId")
            params.isGalleryAvailable = args.getBoolean("openEnabled", true)
            params.isCameraAvailable = args.getBoolean("extra_open_camera_enabled", true)
            params.isDiscovery = args.getBoolean("extra_gallery_and_camera_buttons_discovery", false)
            val locationManager = YoModel.locationManager
            params.isSelectionMode = args.getBoolean("extra_landscape_selection_mode", false)
            // Geolocation applies only outside selection mode and only when "#home" is selected
            // with geolocation enabled.
            if (!params.isSelectionMode) {
                params.isGeoLocation = "#home" == locationManager.selectedId && locationManager.isGeoLocationEnabled()
            }
            if (params.isGeoLocation) {
                val myCityId = locationManager.geoLocationInfo.locationId
                val geoLocationId = myCityId?.let { locationManager.resolveCityIdOrNull(it) }

                val lastCityId = UiOptions.Hud.pritaVan.lastGeoLocationCityId
                // True only when a previous city is stored and differs from the resolved one:
                // stored A and resolved B gives true, nothing stored gives false, and a stored
                // city with a null resolution gives true.
                val myIsNewGeoLocation = lastCityId != null && lastCityId != geoLocationId
                params.isNewGeoLocation = myIsNewGeoLocation
                // The geoLocationId label prints the unresolved id, myCityId.
                Log2.log("PritaVanParams.init(), lastCityId=" + lastCityId + ", geoLocationId=" + myCityId + ", myIsNewGeoLocation=" + myIsNewGeoLocation)
            }
            // The comment is parsed only when its JSON string is present; otherwise
            // landscapeComment keeps its default.
            val commentJsonString = args.getString("reply_to_comment_params")
            if (commentJsonString != null) {
                params.landscapeComment = LandscapeComment.fromJsonString(commentJsonString)
            }
            return params
        }

    }
}
