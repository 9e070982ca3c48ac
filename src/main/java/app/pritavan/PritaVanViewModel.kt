/*
 * Runs a landscape-picking screen: it loads categories of landscape items through
 * ViewItemRepository, tracks which landscape is selected, and turns taps, activity results and
 * controller events into the lambdas and signals the screen observes. The screen must call
 * onViewCreated first, because it stores the LocationParams that most other methods read;
 * onHideFragment, onShowFragment, onViewDestroyed and dispose then manage the timer and listeners.
 * Choosing a landscape runs updateLandscapeInfo, updateLandscapeCategoryState and
 * updateLandscapeSelection, then setResultAndFinish builds a PritaVanResult for onResult. The
 * edit, import and action-mode controllers report through listeners wired in init, and their
 * request codes are remapped before reaching onOpenActivity or onShowPermissionDialog.
 */
package app.pritavan

import category.CategoryBundleFactory
import app.common.App
import app.common.DebugFlags
import app.common.Log2
import app.state.Devices
import app.diagnostics.Analytics2
import app.diagnostics.CrashReporter
import editor.EraserResult
import fileformat.LandscapeFileTypes
import app.landscape3.FileLandscapeRepository
import app.globals.SafStorage
import app.landscape.importer.ActionModeController
import app.landscape.importer.EditLandscapeController
import app.landscape.importer.ImportLandscapeController
import app.landscape.importer.LandscapeBundleFactory
import app.locale.Localizer
import menu.MenuEvent
import app.menu.Permission
import app.menu.PermissionCallback
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.event.ValueSignal
import rs.lib.mp.event.fromLambda
import rs.lib.mp.json.JsonUtil
import app.sound.DelayTimer
import app.data.result.ActivityRequest
import app.data.result.ActivityResultData
import pritavan.SectionEvent
import ui.DeleteDialogRequest
import app.data.result.DialogListItem
import app.data.result.LoadState
import app.data.result.PermissionDialogRequest
import app.data.result.PermissionDialogResult
import app.data.result.ProgressState
import app.data.result.Resource
import app.util.Bundle2
import app.util.ThreadChecks
import app.view.LandscapeComment
import app.view.LocationParams
import app.viewitems.NativeCategory
import app.viewitems.ViewItemRepository
import viewmodel.BaseViewModel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.UiOptions
import yo.lib.mp.model.ui.PritaVanResult

/**
 * The lateinit callback properties must be assigned by the screen before any event that invokes
 * them fires; reading an unassigned one throws UninitializedPropertyAccessException.
 */
class PritaVanViewModel : BaseViewModel() {
    companion object {
        /**
         * Naming DebugFlags here forces that object to initialize as soon as this companion is
         * first loaded.
         */
        init {
            DebugFlags
        }

        /**
         * 10 * 60 * 1000 = 600000 ms, or ten minutes; startDisposeTimer uses it, so
         * onDisposeRequested fires only if the screen stays hidden that long without
         * onShowFragment, onDestroyFragment or dispose cancelling the timer.
         */
        private const val DISPOSE_TIMEOUT: Long = 10 * 60 * 1000L
    }

    /**
     * Describes the landscape being chosen. setResultAndFinish reads isCreated and isUnlocked, and
     * updateLandscapeCategoryState reads isNew and isUnlocked; category is the id used for
     * repository lookups, such as "author" or "random".
     */
    private class LandscapeRequest(val id: String, val category: String, val name: String?) {
        var isCreated = false
        var isUnlocked = false
        var isNew = false

        companion object {
            /**
             * Copies id, category, title and isNew from the item; isCreated and isUnlocked stay
             * false until a caller sets them.
             */
            fun fromItem(viewItem: LandscapeItem): LandscapeRequest {
                val request = LandscapeRequest(viewItem.landscapeId, viewItem.categoryId, viewItem.title)
                request.isNew = viewItem.isNew
                return request
            }
        }
    }

    /**
     * Inner, so a timer tick can reach this model's onDisposeTimeTick.
     */
    private inner class DisposeTimerListener : EventListener<Event> {
        override fun onEvent(event: Event?) {
            onDisposeTimeTick()
        }
    }

    /**
     * Read by showAddLandscapeMenu: only when true does the add menu offer the "Browse" entry
     * (code 2).
     */
    @JvmField
    var browseAvailable = false
    /**
     * Goes up in onViewCreated and down in onViewDestroyed; a value above 1 means two views share
     * this model, which onViewCreated reports.
     */
    private var viewAttachCount = 0
    /**
     * Set to true in several result paths and copied into every later PritaVanResult; no code here
     * sets it back to false.
     */
    private var isLandscapeModified = false
    /**
     * Set by onThumbnailLoadingFinished; onItemsLoaded copies it into each non-native category's
     * thumbnailsReady when a list arrives.
     */
    private var thumbnailsLoaded = false
    /**
     * Set by reloadAuthorCategory. While it is true, every category update calls
     * onRestoringFinished and onItemsLoaded skips its first scroll; onRestoringFinished clears it
     * once the author category has stopped loading.
     */
    private var isRestoring = false
    /**
     * Non-null only between startDisposeTimer and disposeHideTimer.
     */
    private var disposeTimer: DelayTimer? = null
    private var activityStarted = false
    /**
     * Set to 1 or 0 in onViewCreated and overwritten by a card result's "bindingPropItem" extra;
     * passed into every landscape bundle, and setResultAndFinish sets selectToGeoLocation only
     * when it equals 1.
     */
    private var selectMode = 0
    /**
     * Stops onViewCreated from opening the params' landscape comment again; it is saved and
     * restored under "comment_opened".
     */
    private var commentOpened = false
    /**
     * onViewCreated can run again for a new view while this model lives, so its listener
     * registration happens only the first time.
     */
    private var viewListenersAdded = false
    /**
     * Assigned only by updateOrganizerParams; any read before onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _pritaVanParams: LocationParams

    /** The categories are loaded anew: the screen redraws its list (onCategoriesLoaded). */
    @JvmField
    var onReloadRequested: () -> Unit = {}

    /**
     * An alias for onReloadRequested: setting either property replaces the same lambda.
     */
    var onCategoriesLoaded: () -> Unit
        get() = onReloadRequested
        set(value) {
            onReloadRequested = value
        }

    /**
     * Receives category-level changes from the repository, the action-mode controller, thumbnail
     * loading and configuration changes; isFullRebind asks for the whole category to be redrawn.
     */
    lateinit var onCategoryStateChanged: (CategoryStateChange) -> Unit

    /**
     * Receives each PritaVanResult from setResultAndFinish and the surprise results built for code
     * 14.
     */
    lateinit var onResult: (PritaVanResult) -> Unit

    lateinit var onShowPermissionDialog: (PermissionDialogRequest) -> Unit

    /**
     * Request codes arriving here have already been converted by the map functions, or set
     * directly, such as 16 for a landscape card or 4 for browsing.
     */
    lateinit var onOpenActivity: (ActivityRequest) -> Unit

    lateinit var onShowToast: (PermissionDialogResult) -> Unit

    /**
     * Carries scroll requests from performScrollAfterItemLoad, scrollToLandscapeItem and the
     * repository's category handler.
     */
    lateinit var onScrollToItem: (ScrollStateChange) -> Unit

    lateinit var onScrollToCategory: (Int) -> Unit

    lateinit var onShowUnlockDialog: (UnlockDialogData) -> Unit

    lateinit var onShowDeleteLandscapesDialog: (DeleteDialogRequest) -> Unit

    lateinit var onProgressStateChanged: (ProgressState) -> Unit

    /**
     * Nullable and cleared in dispose, so a timer tick after disposal does nothing.
     */
    var onDisposeRequested: (() -> Unit)? = null

    /**
     * Receives the showcase category's LoadState from showcaseObserver and from onItemsLoaded,
     * which posts it to the main thread.
     */
    var onCategoryChangeListener: ((LoadState) -> Unit)? = null

    /**
     * Asked to run storage setup, with MenuEvent.SAVE_LANDSCAPE from the importer and
     * MenuEvent.RESTORATION from onRestoreUserItemsClick.
     */
    @JvmField
    var onSetupRequested: ((MenuEvent) -> Unit)? = null

    /**
     * null means the discovery prompt was never shown or was cleared; otherwise it holds a
     * SelectModeState whose isActive says whether the prompt is open.
     */
    val selectModeSignal: ValueSignal<SelectModeState?> = ValueSignal(null)

    @JvmField
    val scrollToPositionSignal = Signal<Int>()

    /**
     * Carries the category bundle built by onMoreClick.
     */
    val openCategorySignal = Signal<Bundle2>()

    /**
     * Per-item updates for the lists; the init listener also refreshes the title whenever a
     * selected item is dispatched.
     */
    @JvmField
    var itemChangeSignal = Signal<ItemChangeEvent>()

    /**
     * The current-landscape section: its item and the actions built for it.
     * updateCurrentLandscapeSection replaces it only when the new state is not equal to the old
     * one.
     */
    @JvmField
    val currentLandscapeState: ValueSignal<CurrentLandscapeState> = ValueSignal(CurrentLandscapeState())

    @JvmField
    val toolbarVisibleSignal: ValueSignal<Boolean> = ValueSignal(false)

    @JvmField
    val titleSignal: ValueSignal<String> = ValueSignal("")

    /**
     * Carries the two-entry chooser built by onCutSkyClick; onItemChooser is the same object.
     */
    @JvmField
    var deleteDialogState = ValueSignal(DeleteDialogRequest(false))

    /**
     * Carries the add-landscape menu built by showAddLandscapeMenu; onCreateLandscape is the same
     * object.
     */
    @JvmField
    var actionSheetState = ValueSignal(ListDialogState(DeleteDialogRequest(false)))

    /**
     * True until the first scroll to a selected or target item is sent, by
     * performScrollAfterItemLoad or by the repository handler in subscribeToCategoryEvents;
     * nothing here sets it back to true.
     */
    private var scrollPending = true
    /**
     * The landscape id currently selected in the lists: seeded from params by updateSceneSelection
     * and changed by onItemSelectionChanged; finishWithResult briefly restores its previous value
     * while the result is built.
     */
    private val sceneSelection = SelectedLandscape()

    private val viewItemRepository = ViewItemRepository("PritaVan")
    private val importLandscapeController = ImportLandscapeController()
    /**
     * Captured once at construction; shouldReloadParams compares it with the license manager's
     * current value to notice a change of license.
     */
    private val isUnlimited = YoModel.licenseManager.isUnlimited

    /**
     * Maps the showcase resource to a LoadState (loading, idle on success, failed otherwise) and
     * ignores null. It is a field so that dispose can remove the same lambda it added.
     */
    private val showcaseObserver: (Resource<List<CategoryItem>>?) -> Unit = { resource ->
        if (resource != null) {
            Log2.info("PritaVanViewModel", "onShowcaseResourceUpdated: state=${resource.state}")
            val state = when {
                resource.isLoading() -> LoadState.loading()
                resource.isSuccess() -> LoadState.idle()
                else -> LoadState.failed()
            }
            onCategoryChangeListener?.invoke(state)
        }
    }

    /**
     * Runs when the location manager changes. If a landscape was already selected and the new
     * location resolves to a different one, that landscape becomes the selection; with no earlier
     * selection, or when the new id is not in any list, nothing changes.
     */
    private val onLocationChange: (Event?) -> Unit = {
        val resolvedId = YoModel.landscapeManager.findLandscapeIdForLocationId(locationManager.selectedId)

        if (pritaVanParams.selectedLandscapeId != resolvedId && pritaVanParams.selectedLandscapeId != null) {
            // Excluding "recent" keeps the copy of the same landscape in the recent list from
            // being picked in place of its real category.
            val landscape = viewItemRepository.findItemByCondition(resolvedId) { item -> item.categoryId != "recent" }
            if (landscape != null) {
                Log2.info("PritaVanViewModel", "onLocationManagerChange: item=$landscape")
                val request = LandscapeRequest.fromItem(landscape)
                updateLandscapeInfo(request)
                updateLandscapeCategoryState(request)
                updateLandscapeSelection(request)
                // Updated last because updateLandscapeInfo reads the old selectedLandscapeId to
                // clear the previous item's selection.
                pritaVanParams.selectedLandscapeId = resolvedId
            }
        }
    }

    private val editController = EditLandscapeController()
    private val actionModeController = ActionModeController()

    /**
     * Storage provider used only to learn the screen orientation through isPortrait.
     */
    private val displayInfo get() = SafStorage.storageProvider

    private val locationManager: LocationManager get() = YoModel.locationManager

    private val permissionManager get() = SafStorage.storageMigrator

    private val isPortrait: Boolean get() = displayInfo.isPortrait()

    /**
     * The action-mode controller's own signal; organizerState returns the same object.
     */
    val actionModeState: ValueSignal<ActionModeState> get() = actionModeController.state

    val categoriesSource: ValueSignal<MutableList<CategoryItem>?> get() = viewItemRepository.categoryItemsEvent

    /**
     * Throws until updateOrganizerParams has run, like the lateinit field it wraps.
     */
    val pritaVanParams: LocationParams get() = _pritaVanParams

    fun markStarted() {
        activityStarted = true
    }

    fun markActivityStarted() {
        activityStarted = true
    }

    private fun clearSelectModeState() {
        selectModeSignal.value = null
    }

    /**
     * Stores an inactive state rather than null, so observers see a closed prompt instead of no
     * prompt at all.
     */
    fun onDiscoveryDismissed() {
        selectModeSignal.value = SelectModeState(false)
    }

    fun requestDiscovery() {
        startGeoDiscovery()
    }

    /**
     * Runs once per model. The lambdas here call lateinit callbacks, so the screen must assign
     * them before the controllers or the repository emit.
     */
    init {
        // Each new category list goes to onItemsLoaded; a null list fails checkNotNull.
        viewItemRepository.categoryItemsEvent.addLambda { items ->
            onItemsLoaded(checkNotNull(items))
        }
        viewItemRepository.showcaseCategory.resultEvent.addLambda(showcaseObserver)
        editController.onLandscapeSaved.addLambda { onAuthorPermissionResult(it) }
        // The request is copied before its code is rewritten, so the controller's own object keeps
        // its code; for example code 3 leaves as 9.
        editController.onOpenActivity.addLambda {
            val request = checkNotNull(it).copy()
            request.code = mapPermissionCode(request.code)
            onOpenActivity(request)
        }
        // Copied for the same reason; mapStorageCode accepts only 1 and turns it into 124.
        editController.permissionDialogSignal.addLambda {
            val request = checkNotNull(it).copy()
            request.requestCode = mapStorageCode(request.requestCode)
            onShowPermissionDialog(request)
        }
        editController.toastSignal.addLambda {
            onShowToast(checkNotNull(it))
        }
        // A newly created landscape finishes the screen with isCreated set to true, through
        // onCreatePermissionResult.
        editController.onLandscapeCreated.addLambda { onCreatePermissionResult(it) }
        editController.onAuthorLandscapesChanged.addLambda { reloadAuthorCategory() }

        // These importer hooks are plain properties, so each assignment replaces the earlier
        // handler rather than adding one.
        importLandscapeController.onProgressViewStateChanged = { onProgressStateChanged(it) }
        importLandscapeController.onShowToast = { onShowToast(it) }
        importLandscapeController.onShowStoragePermissionWizard = { onSetupRequested?.invoke(MenuEvent.SAVE_LANDSCAPE) }
        importLandscapeController.onLandscapeCategoryUpdated = { categoryId -> viewItemRepository.reloadCategoryItems(categoryId) }
        // reloadCategoryItems can return null; then no task exists to wait on and the imported
        // landscape is not selected.
        importLandscapeController.onLandscapeImported = { categoryId, landscapeId ->
            val task = viewItemRepository.reloadCategoryItems(categoryId)
            if (task != null) {
                // Selects the imported landscape once its category has been reloaded
                task.onFinishSignal.once(fromLambda {
                    val item = viewItemRepository.findItem(categoryId, landscapeId) ?: return@fromLambda
                    // Returns 10, the same result code as every other landscape selection here; if
                    // the item is missing after the reload, nothing is finished.
                    finishWithResult(LandscapeRequest.fromItem(item), 10)
                })
            }
        }

        // mapPermissionResult accepts only 1 and turns it into 6, the code that
        // onActivityStateChanged and onCardResultInternal react to.
        actionModeController.onOpenActivity.addLambda {
            val request = checkNotNull(it).copy()
            request.code = mapPermissionResult(request.code)
            onOpenActivity(request)
        }

        // The filter admits only items whose isDeletable is true.
        actionModeController.setItemFilter { item ->
            item.isDeletable
        }

        // Null events are ignored; only an item flagged as selected changes the title.
        itemChangeSignal.addLambda {
            if (it != null) {
                val item = it.item
                if (item.isSelected) {
                    updateTitle(item)
                }
            }
        }

        subscribeToCategoryEvents()
    }

    /**
     * Stops the timer, drops its tick listeners and clears the field; with no timer it does
     * nothing. onShowFragment, onDestroyFragment and dispose call it.
     */
    private fun disposeHideTimer() {
        val timer = disposeTimer
        if (timer != null) {
            Log2.info("PritaVanViewModel", "cancelDisposeTimer")
            timer.stop()
            timer.onTick.removeAll()
            disposeTimer = null
        }
    }

    /**
     * Shows the prompt only while the edit controller is in discovery, and does not set it again
     * when it is already active, so observers get no duplicate value.
     */
    private fun startGeoDiscovery() {
        if (!editController.isDiscovery()) {
            return
        }

        val state = selectModeSignal.value
        if (state != null && state.isActive) {
            return
        }
        selectModeSignal.value = SelectModeState(true)
    }

    /**
     * Works only on an author landscape that has info. If the sky was not auto-masked, manual
     * cutting starts at once; otherwise a chooser offers codes 268435456 and 16777216, which
     * onCurrentLandscapeExtraAction maps to cutSkyManually and editLandscape.
     */
    private fun onCutSkyClick() {
        val p0 = currentLandscapeState.value.item ?: return
        if (p0.categoryId != "author") return
        val view = p0.info ?: return
        if (!view.defaultView.manifest.wasSkyAutoMasked) {
            editController.cutSkyManually(p0)
            return
        }
        val listItem = DeleteDialogRequest(true)
        listItem.items = arrayOf(
            DialogListItem(268435456, Localizer.translate("Cut the sky yourself")),
            DialogListItem(16777216, ActionModeState.labelFor(16777216))
        )
        deleteDialogState.value = listItem
    }

    /**
     * True when the new landscape and the current selection differ in whether they sit in the
     * author category. For example, current "a" in author and new "b" not in author gives true;
     * both in author gives false; no current selection and a new author item gives true; no
     * current selection and a non-author item gives false.
     */
    private fun isLandscapeChangedFrom(landscapeId: String): Boolean {
        val authorItem = viewItemRepository.findItem("author", landscapeId)
        if (authorItem != null && sceneSelection.landscapeId == null) {
            return true
        }

        val currentScene = sceneSelection.landscapeId
        if (currentScene != null) {
            val currentItem = viewItemRepository.findItem("author", currentScene)
            if (currentItem != null && authorItem == null) return true
            if (currentItem == null && authorItem != null) return true
        }

        return false
    }

    /**
     * Builds the section's action list. Action 2 is added only when the item is the landscape
     * resolved for the current location and its manifest has a surprise menu with children; 1 is
     * always added; 256 is added for native or remote ids; 16 only when sharing is available, with
     * its flag false for author items.
     */
    private fun buildCurrentLandscapeActions(item: LandscapeItem): ActionModeState {
        val state = ActionModeState(true)
        var manifest: LandscapeManifest? = null
        val locationId = _pritaVanParams.locationInfo.id

        val resolvedId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
        if (resolvedId == item.landscapeId) {
            val activeInfo = LandscapeInfoCollection.getOrNull(resolvedId)
            if (activeInfo != null) {
                if (activeInfo.hasManifest) {
                    manifest = activeInfo.manifest
                }
                if (manifest != null) {
                    val surpriseMenu = manifest.surpriseMenuUi
                    if (surpriseMenu != null && surpriseMenu.children.isNotEmpty()) {
                        state.addAction(2, true)
                    }
                }
            }
        }

        state.addAction(1, true)

        if (LandscapeInfo.isNative(item.landscapeId) || LandscapeInfo.isRemote(item.landscapeId)) {
            state.addAction(256, true)
        }

        val isAuthor = item.categoryId == "author"
        if (YoModel.isShareAvailable) {
            state.addAction(16, !isAuthor)
        }

        // Author items also get 65536, get 1048576 when the default view's manifest has wantSky,
        // and get the extra action 268435456; these ids match the branches of
        // onCurrentLandscapeActionClick and onCurrentLandscapeExtraAction.
        if (isAuthor) {
            state.addAction(65536, false)
            val info = item.info
            if (info != null && info.defaultView.manifest.wantSky) {
                state.addAction(1048576, false)
            }
            state.extraActions.add(ActionItem(268435456, Localizer.translate("Edit Landscape"), false))
        }
        return state
    }

    /**
     * Public so that DisposeTimerListener can call it.
     */
    fun onDisposeTimeTick() {
        Log2.info("PritaVanViewModel", "onDisposeTimeTick")
        onDisposeRequested?.invoke()
    }

    /**
     * Builds the result from the request and the model's flags. A null request, as from
     * onBackPressed, gives null id and name and false created and unlocked flags. isInvalidated is
     * set when the scroll target is "#random" or when isLandscapeChangedFrom reports a change of
     * author membership.
     */
    private fun setResultAndFinish(request: LandscapeRequest?, resultCode: Int) {
        val landscapeResult = PritaVanResult()

        // For a geo location, the last geo city id is stored even when no landscape was chosen.
        if (_pritaVanParams.isGeoLocation) {
            val locationId = locationManager.geoLocationInfo.locationId
            if (locationId != null) {
                val cityId = locationManager.resolveCityIdOrNull(locationId)
                UiOptions.Hud.pritaVan.lastGeoLocationCityId = cityId
            }
        }

        if (_pritaVanParams.isGeoLocation && !_pritaVanParams.isEmbedded) {
            // Only for a non-embedded geo location; true exactly when selectMode is 1.
            landscapeResult.selectToGeoLocation = selectMode == 1
        }

        val landscapeId = request?.id
        val landscapeName = request?.name

        landscapeResult.isLandscapeCreated = request != null && request.isCreated

        landscapeResult.selectedLandscapeId = landscapeId

        landscapeResult.landscapeName = landscapeName

        landscapeResult.isLandscapeModified = isLandscapeModified

        val isUnlocked = if (request != null) {
            request.isUnlocked
        } else {
            false
        }
        landscapeResult.isLandscapeUnlocked = isUnlocked

        landscapeResult.isGalleryAndCameraButtonsDiscovery = editController.isDiscovery()
        if ("#random" == _pritaVanParams.scrollToLandscapeId) {
            landscapeResult.isInvalidated = true
        }

        // isLandscapeChangedFrom compares against sceneSelection, which finishWithResult has
        // restored to the previous selection for this call.
        if (landscapeId != null && isLandscapeChangedFrom(landscapeId)) {
            landscapeResult.isInvalidated = true
        }

        Log2.info("PritaVanViewModel", "setResult: ${landscapeId}, modified=${isLandscapeModified}, unlocked=${landscapeResult.isLandscapeUnlocked}")
        landscapeResult.resultCode = resultCode
        onResult(landscapeResult)
    }

    /**
     * Applies the selection first, then builds the result against the previous selection, then
     * puts the new one back. For example, with previous "x" and request "y", the updates set
     * sceneSelection to "y", it is set back to "x" while setResultAndFinish runs, and finally
     * returns to "y".
     */
    private fun finishWithResult(request: LandscapeRequest?, resultCode: Int) {
        val previousScene = sceneSelection.landscapeId
        if (request != null) {
            updateLandscapeInfo(request)
            updateLandscapeCategoryState(request)
            updateLandscapeSelection(request)
        }
        val selectedScene = sceneSelection.landscapeId
        sceneSelection.landscapeId = previousScene
        setResultAndFinish(request, resultCode)
        sceneSelection.landscapeId = selectedScene
    }

    /**
     * Entry codes 0, 1 and 2 match onAddMenuItemClick. When camera, gallery and browsing are all
     * unavailable, the sheet is shown with an empty array.
     */
    private fun showAddLandscapeMenu() {
        val listItem = DeleteDialogRequest(true)
        val items = ArrayList<DialogListItem>()
        if (_pritaVanParams.isCameraAvailable) items.add(DialogListItem(0, Localizer.translate("Camera")))
        if (_pritaVanParams.isGalleryAvailable) items.add(DialogListItem(1, Localizer.translate("Photos")))
        if (browseAvailable) items.add(DialogListItem(2, Localizer.translate("Browse")))
        listItem.items = items.toTypedArray()
        this.actionSheetState.value = ListDialogState(listItem)
    }

    /**
     * Refreshes the section from params' selected id. Embedded screens and a null id do nothing. A
     * local id needs info with a manifest and a category, or the section is cleared; "#random"
     * uses the repository's random item; remote and native ids get a bare item built here.
     */
    private fun showCurrentLandscapeSection() {
        if (pritaVanParams.isEmbedded) return

        val selectedId = pritaVanParams.selectedLandscapeId ?: return
        val info = LandscapeInfoCollection.getOrNull(selectedId)
        // Uses the non-short-circuit or, so all three checks always run.
        val isSpecialId = LandscapeInfo.isRemote(selectedId) or LandscapeInfo.isNative(selectedId) or ("#random" == selectedId)
        val isLocal = !isSpecialId

        if (isLocal) {
            val skipInfo = info == null || !info.hasManifest
            if (skipInfo) {
                updateCurrentLandscapeSection(null)
                if (info == null) Log2.debug("PritaVanViewModel", "showCurrentLandscapeSection: info missing for $selectedId")
                if (info != null && !info.hasManifest) {
                    Log2.debug("PritaVanViewModel", "showCurrentLandscapeSection: manifest missing for $selectedId")
                }
                return
            }
        }

        val currentLandscapeItem = when {
            "#random" == selectedId -> {
                // When no random item exists yet, the method returns and leaves the section
                // unchanged.
                viewItemRepository.randomItem ?: return
            }
            isLocal -> {
                checkNotNull(info)
                val categoryId = viewItemRepository.findCategoryForLandscape(selectedId)
                if (categoryId == null) {
                    updateCurrentLandscapeSection(null)
                    return
                }

                FileLandscapeRepository.createItem(categoryId, info)
            }
            else -> {
                // The empty category id matters later: onItemsLoaded treats a current item whose
                // category is "" as one it may replace.
                LandscapeItem("", selectedId).apply {
                    // A remote id is shortened through LandscapeServer and its thumbnail address
                    // is built from that short id; a native id keeps its own id, takes its title
                    // from the native category when listed, and uses NativeCategory's thumbnail.
                    shortId = if (LandscapeInfo.isRemote(selectedId)) {
                        LandscapeServer.getShortId(selectedId)
                    } else {
                        selectedId
                    }

                    thumbnailUrl = if (LandscapeInfo.isRemote(selectedId)) {
                        LandscapeServer.resolvePhotoThumbnailUrl(shortId)
                    } else if (LandscapeInfo.isNative(selectedId)) {
                        val nativeItem = viewItemRepository.getCategoryItem("native")?.findItem(selectedId)
                        if (nativeItem != null) {
                            title = nativeItem.title
                        }
                        NativeCategory.getThumbnailUrl(selectedId)
                    } else {
                        null
                    }
                }
            }
        }

        currentLandscapeItem.isNative = LandscapeInfo.isNative(selectedId)
        // Without a thumbnail the section keeps its previous state instead of being cleared.
        if (currentLandscapeItem.thumbnailUrl == null) return
        updateCurrentLandscapeSection(currentLandscapeItem)
    }

    /**
     * Each hide creates a new timer; unless disposeHideTimer cancels it first, its tick calls
     * onDisposeTimeTick after DISPOSE_TIMEOUT.
     */
    private fun startDisposeTimer() {
        Log2.info("PritaVanViewModel", "startDisposeTimer: ...")
        val timer = DelayTimer(DISPOSE_TIMEOUT, 1)
        val listener = DisposeTimerListener()
        timer.onTick.add(listener)
        timer.start()
        disposeTimer = timer
    }

    /**
     * A null item gives an inactive ActionModeState(false); a state equal to the current one is
     * dropped so observers are not notified again.
     */
    private fun updateCurrentLandscapeSection(item: LandscapeItem?) {
        val selectionState = CurrentLandscapeState()
        selectionState.item = item
        selectionState.actions = item?.let { buildCurrentLandscapeActions(it) } ?: ActionModeState(false)
        Log2.debug("PritaVanViewModel", "updateCurrentLandscapeSection: state=${selectionState}")
        if (currentLandscapeState.value == selectionState) {
            return
        }
        currentLandscapeState.value = selectionState
    }

    /**
     * sceneSelection changes first, even when the category or item cannot be found; when both
     * exist, the item's flag is set and an update with its index is dispatched.
     */
    private fun onItemSelectionChanged(categoryId: String, landscapeId: String, isSelected: Boolean) {
        Log2.debug("PritaVanViewModel", "onItemSelectionChanged: cat=$categoryId, lid=$landscapeId selected $isSelected")

        sceneSelection.landscapeId = if (isSelected) landscapeId else null
        val category = viewItemRepository.getCategoryItem(categoryId) ?: return
        val updatedItem = category.items.find { it.landscapeId == landscapeId } ?: return
        updatedItem.isSelected = isSelected

        val index = category.items.indexOf(updatedItem)
        val change = ItemChangeEvent.updated(index, updatedItem)
        itemChangeSignal.dispatch(change)
    }

    private fun updateLandscapeSelection(request: LandscapeRequest) {
        if (pritaVanParams.isEmbedded) return

        // A "random" request uses the repository's random item, not a lookup by id; a missing item
        // leaves the section unchanged.
        val item = if (request.category == "random") {
            viewItemRepository.randomItem
        } else {
            viewItemRepository.findItem(request.category, request.id)
        } ?: return
        updateCurrentLandscapeSection(item)
    }

    /**
     * Handles each new category list: marks thumbnail readiness, flags the selected item, finds
     * any scroll target, sets the native layout flag, notifies the screen, reports progress and
     * showcase state, may scroll, fills the section and sets the title.
     */
    private fun onItemsLoaded(items: List<CategoryItem>) {
        val startTime = App.currentTimeMillis()

        Log2.info("PritaVanViewModel", "onItemsLoaded: categories count ${items.size}")
        val sharedLandscape = sceneSelection.landscapeId
        // Readiness is reset only when nothing or a native landscape is selected; the "native"
        // category is always left as it is.
        if (sharedLandscape == null || NativeLandscapeIds.isNative(sharedLandscape)) {
            for (categoryItem in items) {
                if ("native" == categoryItem.id) continue
                categoryItem.thumbnailsReady = thumbnailsLoaded
            }
        }

        var initCategoryIndex = -1
        var initItemIndex = -1
        var itemScrolled = false
        var scrollTarget: LandscapeItem? = null
        for (catIndex in items.indices) {
            val category = items[catIndex]
            for (itemIndex in category.items.indices) {
                val item = category.items[itemIndex]
                // With no selection, default items are selected; otherwise the item whose id
                // matches is. The loops stop at the first selected item when there is no scroll
                // target, or at the target itself. For example, no target and a selected item at
                // category 2, item 5: the loops break there and both indexes stay -1, so
                // performScrollAfterItemLoad does not scroll and the repository handler does.
                item.isSelected = (sharedLandscape == null && item.isDefault) ||
                    (sharedLandscape != null && sharedLandscape == item.landscapeId)
                if (item.isSelected) {
                    scrollTarget = item
                    if (_pritaVanParams.scrollToLandscapeId == null) {
                        itemScrolled = true
                    }
                }

                if (_pritaVanParams.scrollToLandscapeId != null && _pritaVanParams.scrollToLandscapeId == item.landscapeId) {
                    initCategoryIndex = catIndex
                    initItemIndex = itemIndex
                    itemScrolled = true
                }

                if (itemScrolled) break
            }
            if (itemScrolled) break
        }

        // The map must hold a "native" category; checkNotNull throws otherwise.
        val value = checkNotNull(viewItemRepository.categoryItemsMap)

        actionModeController.setCategories(value)
        val portrait = isPortrait
        val category = checkNotNull(value["native"])

        // The native category's layout flag follows the orientation: true in landscape.
        category.isLandscapeLayout = !portrait
        Log2.info("PritaVanViewModel", "onItemsLoaded: items loading finished in ${App.currentTimeMillis() - startTime} ms")

        onCategoriesLoaded()

        // While an import is running the screen keeps its "Please wait..." progress; otherwise
        // progress is disabled.
        val progress = if (!importLandscapeController.isImporting()) ProgressState.DISABLED else ProgressState(true, Localizer.translate("Please wait..."))
        onProgressStateChanged(progress)
        val obs = viewItemRepository.showcaseCategory.resultEvent.value
        val loadState = when {
            obs.isLoading() -> LoadState.loading()
            obs.isSuccess() -> LoadState.idle()
            else -> LoadState.failed()
        }

        // Posted, so the listener runs after the current dispatch has finished.
        App.mainThread().post { onCategoryChangeListener?.invoke(loadState) }

        // The target scroll is attempted only while no first scroll has happened and no restore is
        // running.
        if (!isRestoring && scrollPending) {
            performScrollAfterItemLoad(initCategoryIndex, initItemIndex)
        }

        val current = currentLandscapeState.value.item
        val nullable = current == null
        val kTest = "" == current?.categoryId
        // The section takes the selected item only when it is empty or holds a bare item with
        // category "", and only when nothing in that item's category is highlighted.
        if (scrollTarget != null && (kTest or nullable)) {
            val match = items.find { it.id == scrollTarget.categoryId }
            val highlightedItem = match?.items?.find { it.isHighlighted }
            if (highlightedItem == null) {
                updateCurrentLandscapeSection(scrollTarget)
            }
        }
        if (scrollTarget != null) {
            updateTitle(scrollTarget)
        }

        // In test runs a duplicate category uniqueId fails check with an IllegalStateException.
        if (DebugFlags.isTesting) {
            val ids = LinkedHashSet<Long>()
            for (cat in items) {
                val catId = cat.uniqueId()
                check(ids.add(catId)) { "Duplicate id $catId" }
            }
        }

        Log2.info("PritaVanViewModel", "onItemsLoaded: finished in " + (App.currentTimeMillis() - startTime) + " ms")
    }

    /**
     * Clears the previous selection (ignoring its copy in "recent"), selects the requested item,
     * then marks its info as no longer new and applies the info and the collection. Missing info
     * is logged, but the selection changes still stand.
     */
    private fun updateLandscapeInfo(request: LandscapeRequest?) {
        if (request == null) {
            return
        }

        val landscapeInfo = LandscapeInfoCollection.getOrNull(request.id)
        val previousId = _pritaVanParams.selectedLandscapeId
        val landscapeId = request.id
        if (previousId != null && landscapeId != previousId) {
            val item = viewItemRepository.findItemByCondition(previousId) { it.categoryId != "recent" }
            if (item != null) {
                // clear old selection
                onItemSelectionChanged(item.categoryId, item.landscapeId, false)
            }
        }

        onItemSelectionChanged(request.category, request.id, true)

        if (landscapeInfo == null) {
            Log2.error("landscapeInfo is null")
            return
        }
        landscapeInfo.isNew = false
        landscapeInfo.apply()
        LandscapeInfoCollection.apply()
    }

    /**
     * Always reloads the author category. A null result, sent for card result 13, stops after the
     * reload; a failed result marks the landscape as modified without finishing; a success
     * finishes with isCreated false.
     */
    private fun onAuthorPermissionResult(result: LandscapeChangeEvent?) {
        viewItemRepository.reloadCategoryItems("author")
        if (result == null) {
            return
        }
        isLandscapeModified = true
        if (!result.isSuccess) return

        val landscapeId = checkNotNull(result.landscapeId)
        val landscapeName = result.name

        val request = LandscapeRequest(landscapeId, "author", landscapeName)
        request.isCreated = false
        finishWithResult(request, 10)
    }

    /**
     * A new or unlocked request clears isNew, unlocks the listed item and dispatches an item
     * update. Otherwise, a category flagged needsRefresh is cleared, fully rebound and pushed to
     * the showcase once; a category without the flag is left alone.
     */
    private fun updateLandscapeCategoryState(request: LandscapeRequest?) {
        if (request == null) return
        val invalidated = request.isNew || request.isUnlocked
        var categoryChanged = false

        if (invalidated) {
            request.isNew = false
            if (request.isUnlocked) {
                viewItemRepository.findItem(request.category, request.id)?.isLocked = false
            }
            categoryChanged = true
        }

        val category = viewItemRepository.categoryItemsMap[request.category] ?: return
        if (!categoryChanged) {
            if (!category.needsRefresh) return
            category.needsRefresh = false
            val state = CategoryStateChange(category.id)
            state.isFullRebind = true
            onCategoryStateChanged(state)
            viewItemRepository.showcaseCategory.updateItem(category)
            return
        }

        val itemIndex = category.items.indexOfFirst { it.landscapeId == request.id }
        val changedItem = category.items[itemIndex]
        val changedEvent = ItemChangeEvent.updated(itemIndex, changedItem)
        itemChangeSignal.dispatch(changedEvent)
    }

    /**
     * A native item shows its own title, or "Landscape" when it has none; the random category
     * shows "Random landscape"; all others show "Landscape".
     */
    private fun updateTitle(item: LandscapeItem) {
        val title = when {
            item.isNative -> item.title ?: Localizer.translate("Landscape")
            item.categoryId == "random" -> Localizer.translate("Random landscape")
            else -> Localizer.translate("Landscape")
        }
        titleSignal.value = title
    }

    /**
     * Returns early while the author category is still loading, leaving isRestoring true so the
     * next category update retries. For example, author at index 1 with 3 items posts "Your
     * landscapes restored" and onScrollToCategory(1); a missing or empty author category posts "No
     * landscapes found" and does not scroll.
     */
    private fun onRestoringFinished(items: List<CategoryItem>) {
        Log2.info("PritaVanViewModel", "onRestoringFinished:")

        val firstCategory = items.find { "author" == it.id }
        val stopRestore = firstCategory != null && firstCategory.isLoading
        if (stopRestore) {
            return
        }

        var message = Localizer.translate("Your landscapes restored")
        val hasItems = firstCategory?.items?.isNotEmpty() == true

        if (!hasItems) {
            message = Localizer.translate("No landscapes found")
        }

        val result = PermissionDialogResult(message, true)
        App.mainThread().post { onShowToast(result) }

        if (hasItems) {
            val scrollTarget = items.indexOf(firstCategory)
            App.mainThread().post { onScrollToCategory(scrollTarget) }
        }

        isRestoring = false
    }

    /**
     * A null event fails checkNotNull; unlike an edit, a creation always finishes and sets
     * isCreated to true.
     */
    private fun onCreatePermissionResult(event: LandscapeChangeEvent?) {
        val result = checkNotNull(event)
        isLandscapeModified = true
        val landscapeId = checkNotNull(result.landscapeId)
        val name = result.name
        val request = LandscapeRequest(landscapeId, "author", name)
        request.isCreated = true
        finishWithResult(request, 10)
    }

    /**
     * Acts only on result code 10 with a uri: storage access is initialized with that uri and the
     * author category is reloaded, which also starts a restore.
     */
    private fun onPhotoResult(resultCode: Int, uriString: String?) {
        if (resultCode != 10) return
        val uri = uriString ?: return
        SafStorage.storageAccess.initializeWithUri(uri)
        reloadAuthorCategory()
    }

    /**
     * Every repository category change first goes through onCategoryUpdated, then to the screen.
     * While a first scroll is pending, it scrolls to the first selected item of that category once
     * both indexes are found; for example, "author" at list index 3 with its selected item at 2
     * sends ScrollStateChange("author", 2) without vertical scrolling.
     */
    private fun subscribeToCategoryEvents() {
        actionModeController.setOnCategoryStateChanged { onCategoryStateChanged(it) }
        viewItemRepository.onCategoryStateChanged = onChanged@{ categoryChange ->
            onCategoryUpdated(categoryChange)
            onCategoryStateChanged(categoryChange)
            if (scrollPending) {
                val category = viewItemRepository.getCategoryItem(categoryChange.categoryId) ?: return@onChanged
                val itemIndex = category.items.indexOfFirst { it.isSelected }
                val items = viewItemRepository.categoryItemsEvent.value
                val categoryIndex = if (items != null) {
                    items.indexOfFirst { it.id == categoryChange.categoryId }
                } else {
                    -1
                }

                if (itemIndex >= 0 && categoryIndex >= 0) {
                    scrollPending = false
                    val stateChange = ScrollStateChange(categoryChange.categoryId, itemIndex)
                    stateChange.verticalScroll = false
                    stateChange.smoothScroll = _pritaVanParams.smoothScroll
                    onScrollToItem(stateChange)
                }
            }
        }
    }

    /**
     * Setting isRestoring makes the next category update run onRestoringFinished and its toast;
     * "recent" is reloaded as well.
     */
    private fun reloadAuthorCategory() {
        isRestoring = true
        viewItemRepository.reloadCategoryItems("author")
        viewItemRepository.reloadCategoryItems("recent")
    }

    /**
     * Must run on the main thread; the result arrives through categoryItemsEvent and
     * onItemsLoaded.
     */
    private fun loadCategories() {
        Log2.info("PritaVanViewModel", "loadCategories")
        ThreadChecks.assertMainThread()
        viewItemRepository.loadItems()
    }

    private fun applyOrganizerParams(params: LocationParams) {
        viewItemRepository.setOrganizerParams(params)
        editController.setParams(params)
        // The action-mode controller receives only the selected landscape id.
        actionModeController.setSelectedLandscapeId(params.selectedLandscapeId)
    }

    /**
     * Code 16 is the request for a landscape card; its answer is handled by onLandscapeCardResult.
     */
    private fun openActivityWith(fragmentParams: Bundle2) {
        val request = ActivityRequest()
        request.code = 16
        request.bundle = fragmentParams
        onOpenActivity(request)
    }

    private fun onBrowseClick() {
        Log2.info("PritaVanViewModel", "onBrowseClick")
        val request = ActivityRequest()
        // Code 4 matches the branch of onCardResultInternal that passes a picked file to
        // onBrowseFileSelected.
        request.code = 4
        onOpenActivity(request)
    }

    /**
     * Marking the comment as opened stops onViewCreated from opening it again after the view is
     * recreated.
     */
    private fun openInitialLandscape(landscapeComment: LandscapeComment) {
        openActivityWith(buildLandscapeItemWithId(landscapeComment.landscapeViewItem, landscapeComment.commentHex))
        commentOpened = true
    }

    /**
     * An unknown file type gives a toast; a landscape file goes to the importer; any other
     * detected type goes to editController.openPhoto.
     */
    private fun onBrowseFileSelected(uriString: String) {
        val type = LandscapeFileTypes.detect(uriString)
        if (type == null) {
            val dialog = PermissionDialogResult(
                    Localizer.translate("Landscape file must have an .yla or image extension?"), false)
            onShowToast(dialog)
            return
        }
        if (type.isLandscape()) {
            importLandscapeController.importLandscape(uriString)
            return
        }
        editController.openPhoto(uriString, false, false)
    }

    /**
     * Scrolls only when both indexes are at least 0, vertically when params name a scroll target.
     * scrollPending is cleared before the list check, so a missing list still counts as the first
     * scroll.
     */
    private fun performScrollAfterItemLoad(categoryIndex: Int, itemIndex: Int) {
        val isVerticalScroll = _pritaVanParams.scrollToLandscapeId != null
        Log2.info("PritaVanViewModel",
                "performScrollAfterItemLoad: scroll to cat=$categoryIndex, pos=$itemIndex, verticalScroll=$isVerticalScroll")
        if (categoryIndex > -1 && itemIndex > -1) {
            scrollPending = false
            val items = categoriesSource.value ?: return
            val categoryId = items[categoryIndex]?.id ?: return
            val scrollEvent = ScrollStateChange(categoryId, itemIndex)
            scrollEvent.verticalScroll = isVerticalScroll
            scrollEvent.smoothScroll = _pritaVanParams.smoothScroll
            onScrollToItem(scrollEvent)
        }
    }

    /**
     * Sends a highlighted, non-vertical scroll to the item; the category list must be loaded, and
     * an unknown category only logs.
     */
    private fun scrollToLandscapeItem(item: LandscapeItem) {
        val items = checkNotNull(viewItemRepository.categoryItemsEvent.value)
        val categoryIndex = items.indexOfFirst { it.id == item.categoryId }
        if (categoryIndex == -1) {
            Log2.info("PritaVanViewModel", "scrollToLandscapeItem: missing category ${item.categoryId}")
            return
        }

        val category = items[categoryIndex]
        val itemIndex = category.items.indexOfFirst { it.landscapeId == item.landscapeId }
        val scrollEvent = ScrollStateChange(item.categoryId, itemIndex)
        scrollEvent.verticalScroll = false
        scrollEvent.highlight = true
        onScrollToItem(scrollEvent)
    }

    /**
     * During a restore every update reruns onRestoringFinished. When the section is empty and the
     * updated category lists params' selected landscape, that item fills the section.
     */
    private fun onCategoryUpdated(change: CategoryStateChange) {
        Log2.debug("PritaVanViewModel", "onCategoryUpdated: $change")
        if (isRestoring) {
            val items = checkNotNull(viewItemRepository.categoryItemsEvent.value)
            onRestoringFinished(items)
        }

        val selection = currentLandscapeState.value.item
        if (selection == null) {
            val itemId = pritaVanParams.selectedLandscapeId ?: return
            val category = viewItemRepository.getCategoryItem(change.categoryId) ?: return
            val item = category.items.find { it.landscapeId == itemId }
            if (item != null) {
                updateCurrentLandscapeSection(item)
            }
        }
    }

    /**
     * Ids match buildCurrentLandscapeActions: 1 and 256 open the landscape card, 65536 edits
     * properties, 1048576 edits the sky and 268435456 runs onCutSkyClick; any other id, such as 2
     * or 16, does nothing here.
     */
    fun onCurrentLandscapeActionClick(actionId: Int) {
        Log2.info("PritaVanViewModel", "onCurrentLandscapeActionClick: $actionId")
        val selection = currentLandscapeState.value.item ?: return
        when (actionId) {
            1, 256 -> {
                openActivityWith(buildLandscapeItem(selection))
            }
            65536 -> {
                editController.editProperties(selection)
            }
            1048576 -> {
                editController.editSky(selection)
            }
            268435456 -> {
                onCutSkyClick()
            }
        }
    }

    fun buildPermissionParams(): PermissionDialogRequest {
        // Copied so the controller's stored request keeps its own code; the copy's code 1 becomes
        // 124.
        val params = editController.permissionRequest.copy()
        params.requestCode = mapStorageCode(params.requestCode)
        return params
    }

    // Converts the action mode controller's request code to the organizer's activity id
    private fun mapPermissionResult(code: Int): Int {
        // Any other code throws Error, which extends Throwable and not Exception.
        if (code != 1) {
            throw Error("Unexpected code $code")
        }
        return 6
    }

    /**
     * Accepts only 1 and returns 124, which differs from the 123 used by
     * buildStoragePermissionParams, so the two permission requests can be told apart by code.
     */
    private fun mapStorageCode(mode: Int): Int {
        if (mode != 1) {
            throw Error("Unexpected code $mode")
        }
        return 124
    }

    // Converts the edit controller's request code to the organizer's activity id
    private fun mapPermissionCode(code: Int): Int {
        // For example, 4 becomes 7 and 3 becomes 9, the two request codes that onEraserResult
        // dispatches on; any other code throws Error.
        return when (code) {
            1 -> 2
            2 -> 3
            3 -> 9
            4 -> 7
            else -> throw Error("Unexpected code $code")
        }
    }

    fun buildLandscapeItem(item: LandscapeItem): Bundle2 {
        return buildLandscapeItemWithId(item, null)
    }

    /**
     * Cancels a pending dispose timer on the main thread.
     */
    fun onDestroyFragment() {
        Log2.info("PritaVanViewModel", "onDestroyFragment")
        ThreadChecks.assertMainThread()
        disposeHideTimer()
    }

    /**
     * The bundle carries the location id, the geo flag, the item, the current selectMode and an
     * optional preferred landscape id.
     */
    fun buildLandscapeItemWithId(item: LandscapeItem, preferredLandscapeId: String?): Bundle2 {
        return LandscapeBundleFactory.createArguments(_pritaVanParams.locationInfo.id, _pritaVanParams.isGeoLocation, item, false, selectMode, preferredLandscapeId)
    }

    /**
     * In discovery, the prompt is cleared and the event logged before browsing starts.
     */
    fun onBrowsePhotoClick() {
        if (editController.isDiscovery()) {
            clearSelectModeState()
            Analytics2.logEvent("lo_discovery_browse_for_photo", null)
        }
        editController.browseForPhoto()
    }

    /**
     * Uses request code 123. The callback ignores an empty grantResults array and reloads the
     * author category only when the storage permission is now granted.
     */
    fun buildStoragePermissionParams(): PermissionDialogRequest {
        val params = PermissionDialogRequest(arrayOf(Permission.STORAGE))
        params.requestCode = 123
        params.message = Localizer.translate("A permission required to open files")
        params.callback = object : PermissionCallback {
            override fun onPermissionResult(grantResults: IntArray) {
                if (grantResults.isEmpty()) return
                if (!permissionManager.isGranted(Permission.STORAGE)) return
                reloadAuthorCategory()
            }
        }
        return params
    }

    fun onCurrentLandscapeExtraAction(actionId: Int) {
        val selection = currentLandscapeState.value.item ?: return
        // These codes match the chooser built in onCutSkyClick; other ids do nothing.
        if (actionId == 16777216) {
            editController.editLandscape(selection)
        } else if (actionId == 268435456) {
            editController.cutSkyManually(selection)
        }
    }

    /**
     * Starts the dispose countdown on the main thread; onShowFragment cancels it.
     */
    fun onHideFragment() {
        Log2.info("PritaVanViewModel", "onHideFragment")
        ThreadChecks.assertMainThread()
        startDisposeTimer()
    }

    fun onLandscapeDeleteRequested(item: LandscapeItem) {
        // Items that are not deletable are ignored without any message.
        if (item.isDeletable) {
            viewItemRepository.removeItem(item)
        }
    }

    /**
     * In action mode the tap goes to the controller. On a TV, a premium item without an unlimited
     * license opens the unlock dialog and any other item is chosen at once. Elsewhere the
     * landscape card opens, with a random entry replaced by the repository's random item.
     */
    fun onItemClick(position: Int, item: LandscapeItem) {
        var clickedItem = item
        Log2.info("PritaVanViewModel", "onItemClick: $clickedItem")
        if (actionModeState.value.isActive) {
            actionModeController.onItemClick(position, clickedItem)
            return
        }

        val licenseManager = YoModel.licenseManager
        val requiresUnlock = clickedItem.isPremium && !licenseManager.isUnlimited
        if (Devices.isTv() && requiresUnlock) {
            onShowUnlockDialog(UnlockDialogData(true, clickedItem.landscapeId))
            return
        }

        if (!Devices.isTv()) {
            if ("random" == clickedItem.categoryId) {
                clickedItem = checkNotNull(viewItemRepository.randomItem)
            }
            openActivityWith(buildLandscapeItem(clickedItem))
        } else {
            finishWithResult(LandscapeRequest.fromItem(clickedItem), 10)
        }
    }

    /**
     * Card result codes: 11 is ignored, before selectMode is read; 12 only updates selectMode; 13
     * reloads the author category as an edit; 14 returns a surprise result. Any other code needs a
     * uri, then selects the returned item or handles its unlock.
     */
    fun onLandscapeCardResult(result: ActivityResultData) {
        val resultCode = result.resultCode
        Log2.info("PritaVanViewModel", "onLandscapeCardResult: $resultCode")
        if (resultCode == 11) {
            return
        }

        if (result.extras.containsKey("bindingPropItem")) {
            selectMode = result.extras.getInt("bindingPropItem")
        }
        if (resultCode == 12) {
            return
        }

        if (resultCode == 13) {
            isLandscapeModified = true
            onAuthorPermissionResult(null)
            return
        }

        if (resultCode == 14) {
            val surpriseResult = PritaVanResult()
            surpriseResult.resultCode = resultCode
            surpriseResult.surpriseId = result.extras.getString("surprise_id")
            onResult(surpriseResult)
            return
        }

        if (result.uri == null) return
        if (result.extras.getBoolean("edited", false)) {
            isLandscapeModified = true
        }

        // A missing "item" extra is parsed as "{}".
        var landscapeItem = LandscapeItem.fromJson(JsonUtil.parse(result.extras.getStringOrDefault("item", "{}")))
        if ("random" == landscapeItem.categoryId) {
            val category = checkNotNull(viewItemRepository.getCategoryItem("random"))
            // A random item is replaced by the first item of the random category.
            landscapeItem = category.items[0]
        }

        if (result.extras.getBoolean("landscape_unlocked", false)) {
            onLandscapeUnlocked(landscapeItem)
            return
        }

        scrollToLandscapeItem(landscapeItem)
        finishWithResult(LandscapeRequest.fromItem(landscapeItem), 10)
    }

    /**
     * Stores the params, passes them to the repository and controllers, then resets sceneSelection
     * to the params' selected id.
     */
    fun updateOrganizerParams(params: LocationParams) {
        _pritaVanParams = params
        applyOrganizerParams(_pritaVanParams)
        updateSceneSelection(_pritaVanParams)
        Log2.info("PritaVanViewModel",
                "updateOrganizerParams: selectedLandscapeId=${params.selectedLandscapeId}, scrollToLandscape=${params.scrollToLandscapeId}, discovery=${params.isDiscovery}")
    }

    private fun updateSceneSelection(params: LocationParams) {
        sceneSelection.landscapeId = params.selectedLandscapeId
    }

    fun onLandscapeEditedFromCategory(landscapeViewItem: LandscapeItem) {
        Log2.info("PritaVanViewModel", "onLandscapeEditedFromCategory:")
        // Only the edited item's category is reloaded.
        viewItemRepository.reloadCategoryItems(landscapeViewItem.categoryId)
    }

    /**
     * Scrolls to and highlights the item, then finishes with result code 10.
     */
    fun onLandscapeSelected(landscapeItem: LandscapeItem) {
        scrollToLandscapeItem(landscapeItem)
        finishWithResult(LandscapeRequest.fromItem(landscapeItem), 10)
    }

    fun onLandscapeUnlocked(item: LandscapeItem) {
        Log2.info("PritaVanViewModel", "onLandscapeUnlocked: ${item.landscapeId}")
        scrollToLandscapeItem(item)
        val request = LandscapeRequest.fromItem(item)
        // isUnlocked makes updateLandscapeCategoryState unlock the listed item and makes the
        // result report isLandscapeUnlocked.
        request.isUnlocked = true
        finishWithResult(request, 10)
    }

    fun onLandscapesDeletedFromCategory(items: List<LandscapeItem>?) {
        if (items == null) return
        Log2.info("PritaVanViewModel", "onLandscapesDeletedFromCategory: count=${items.size}")
        // The category is taken from the first item, and all items are passed with it.
        viewItemRepository.onLandscapesDeletedFromCategory(items.first().categoryId, items)
    }

    fun onCreateLandscapeClick() {
        val request = ActivityRequest()
        val locale = checkNotNull(Localizer.getLocale())
        val langCode = Localizer.getLanguage(locale)
        // The page address is built from YoModel.rootDomain and the current language code; a null
        // locale fails checkNotNull.
        request.uri = "http://" + YoModel.rootDomain + "/tutorial/create_photo_landscape/" + langCode
        request.code = 10
        onOpenActivity(request)
    }

    /**
     * A long click starts action mode only for a selectable item while action mode is off; the
     * return value tells the caller whether the click was consumed.
     */
    fun onLandscapeItemLongClick(position: Int, viewItem: LandscapeItem): Boolean {
        val stateSelection = actionModeState.value
        if (viewItem.isSelectable && !stateSelection.isActive) {
            actionModeController.onItemLongClick(position, viewItem)
            return true
        }
        return false
    }

    /**
     * With action mode active, the click only exits it.
     */
    fun onMoreClick(item: CategoryItem) {
        Log2.info("PritaVanViewModel", "onMoreClick: $item")

        if (actionModeController.state.value.isActive) {
            actionModeController.exitActionMode()
            return
        }
        // A category with more than 500 items is passed as an empty CategoryItem carrying only its
        // id and name; 500 or fewer are copied. For example, 501 items give the empty one and 500
        // give a full copy.
        val categorySnapshot = if (item.items.size > 500) CategoryItem(item.id, item.name) else item.copy()
        val args = CategoryBundleFactory.createArguments(_pritaVanParams.locationInfo.id, _pritaVanParams.isGeoLocation, categorySnapshot)
        openCategorySignal.dispatch(args)
    }

    /**
     * With storage access initialized: a missing folder is forgotten and setup is requested; the
     * primary root is imported directly; otherwise request code 13 opens an activity whose answer
     * onCardResultInternal forwards to the importer. If storage access is available but not
     * initialized, setup is requested; without it, the storage permission is checked or asked for.
     */
    fun onRestoreUserItemsClick() {
        Log2.info("PritaVanViewModel", "onRestoreUserItemsClick")
        val storageController = SafStorage.storageAccess
        if (SafStorage.isSafAvailable() && storageController.isInitialized()) {
            if (!SafStorage.storageAccess.isStorageDirAvailable()) {
                storageController.forgetCurrentStorageFolder()
                onSetupRequested?.invoke(MenuEvent.RESTORATION)
                return
            }
            if (storageController.isUsingPrimaryStorageRoot()) {
                val uri = checkNotNull(storageController.storageUri)
                importLandscapeController.importLandscapesFromUri(uri)
                return
            }
            val request = ActivityRequest()
            request.code = 13
            onOpenActivity(request)
            return
        }

        if (SafStorage.isSafAvailable()) {
            onSetupRequested?.invoke(MenuEvent.RESTORATION)
            return
        }

        if (permissionManager.isGranted(Permission.STORAGE)) {
            reloadAuthorCategory()
        } else {
            val params = buildStoragePermissionParams()
            onShowPermissionDialog(params)
        }
    }

    fun onRetryShowcaseLoad() {
        Log2.info("PritaVanViewModel", "onRetryShowcaseLoad")
        // Asks the showcase category to load more.
        viewItemRepository.showcaseCategory.loadMore()
    }

    /**
     * onViewCreated restores these same parts from the bundle, reading commentOpened under the
     * same key.
     */
    fun onSaveState(outState: Bundle2) {
        editController.saveState(outState)
        importLandscapeController.saveState(outState)
        outState.putBoolean("comment_opened", commentOpened)
    }

    /**
     * Cancels the dispose timer, reloads the random category when it is selected, dispatches
     * updates for native items that need a rebind, then refreshes the section.
     */
    fun onShowFragment() {
        Log2.info("PritaVanViewModel", "onShowFragment")
        ThreadChecks.assertMainThread()
        disposeHideTimer()

        if ("#random" == _pritaVanParams.selectedLandscapeId) {
            viewItemRepository.reloadCategoryItems("random")
        }
        val category = viewItemRepository.getCategoryItem("native")
        if (category != null) {
            category.items.forEachIndexed { index, item ->
                if (NativeCategory.needsRebind(item)) {
                    val changed = ItemChangeEvent.updated(index, category.items[index])
                    itemChangeSignal.dispatch(changed)
                }
            }
        }
        showCurrentLandscapeSection()
    }

    fun onEraserResult(requestCode: Int, eraserResult: EraserResult) {
        // Codes 7 and 9 come from mapPermissionCode; any other code is ignored.
        when (requestCode) {
            7 -> editController.onEraserFinished(eraserResult)
            9 -> editController.onMaskEraserFinished(eraserResult)
        }
    }

    /**
     * Removes this model's listeners from its signals, disposes the controllers and the
     * repository, stops the timer and leaves the location manager. The lateinit callbacks stay
     * assigned; only onDisposeRequested is cleared.
     */
    override fun dispose() {
        itemChangeSignal.removeAll()
        actionSheetState.removeAll()
        titleSignal.removeAll()
        currentLandscapeState.removeAll()
        toolbarVisibleSignal.removeAll()
        deleteDialogState.removeAll()
        openCategorySignal.removeAll()
        editController.dispose()
        actionModeController.dispose()
        viewItemRepository.showcaseCategory.resultEvent.removeLambda(showcaseObserver)
        viewItemRepository.dispose()
        disposeHideTimer()
        scrollToPositionSignal.removeAll()
        locationManager.onChange.removeLambda(onLocationChange)
        onDisposeRequested = null
    }

    /**
     * A comment in the new params is always opened again, because commentOpened is reset first.
     */
    fun onParamsUpdated(organizerParams: LocationParams) {
        val comment = organizerParams.landscapeComment
        if (comment != null) {
            commentOpened = false
            openInitialLandscape(comment)
        }
    }

    fun onStorageMigrationFinished() {
        Log2.info("PritaVanViewModel", "onStorageMigrationFinished")
        reloadAuthorCategory()
    }

    /**
     * True whenever the current params carry a comment. Otherwise it is false only when the params
     * are unchanged, the license matches the one captured at construction, no scroll target is set
     * and discovery is off; for example, unchanged params with scrollToLandscapeId "" and no
     * discovery give false.
     */
    fun shouldReloadParams(params: LocationParams): Boolean {
        if (pritaVanParams.landscapeComment != null) {
            return true
        }

        val licenseManager = YoModel.licenseManager
        if (!_pritaVanParams.isChangedFrom(params) && isUnlimited == licenseManager.isUnlimited) {
            val channel = params.scrollToLandscapeId
            if (channel.isNullOrEmpty() && !params.isDiscovery) {
                return false
            }
        }
        return true
    }

    /**
     * A denied wizard changes nothing; a granted one reloads the author category.
     */
    fun onStorageWizardFinish(granted: Boolean) {
        Log2.info("PritaVanViewModel", "onStorageWizardFinish: granted=$granted")
        if (!granted) return
        reloadAuthorCategory()
    }

    fun onSurpriseSelected(surpriseId: String) {
        val result = PritaVanResult()
        // Uses code 14, the same code the card path uses for surprises.
        result.resultCode = 14
        result.surpriseId = surpriseId
        onResult(result)
    }

    fun refreshAuthorCategory() {
        viewItemRepository.reloadCategoryItems("author")
    }

    /**
     * The flag also affects later loads through onItemsLoaded; only categories not yet ready are
     * marked and announced, each with its own change.
     */
    fun onThumbnailLoadingFinished() {
        thumbnailsLoaded = true
        val items = checkNotNull(viewItemRepository.categoryItemsEvent.value)
        Log2.info("PritaVanViewModel", "onThumbnailLoadingFinished: updating ${items.size} categories")
        for (category in items) {
            if (category.thumbnailsReady) continue
            category.thumbnailsReady = true
            onCategoryStateChanged(CategoryStateChange(category.id))
        }
    }

    fun onActivityStateChanged(state: ActivityRequest) {
        // Code 6 is the code mapPermissionResult produces for action-mode requests.
        if (state.code == 6) {
            actionModeController.onActivityStarted()
        }
    }

    fun onActionModeMenuItemClick(itemId: Int) {
        actionModeController.onMenuItemClick(itemId)
    }

    fun onActionModePrimaryClick() {
        actionModeController.onPrimaryActionClick()
    }

    fun onActionModeSecondaryClick() {
        actionModeController.onSecondaryActionClick()
    }

    fun onRetryImport() {
        // Cancels the running import; onLoadingCancelled forwards here.
        importLandscapeController.cancelImport()
    }

    /**
     * Sets up a newly attached view: checks the attach count, restores saved state, picks
     * selectMode, stores params, registers view listeners once, may open the landscape comment,
     * refreshes the section, listens to location changes and starts loading.
     */
    fun onViewCreated(pritaVanParams: LocationParams, savedInstanceState: Bundle2?) {
        Log2.info("PritaVanViewModel", "onViewCreated: isPortrait=${isPortrait}")
        viewAttachCount++
        val attachCount = viewAttachCount
        // In debug builds a second attach fails check at once; in other builds it is only reported
        // to the crash reporter.
        check(attachCount == 1 || !DebugFlags.isDebug)
        if (attachCount > 1) {
            CrashReporter.report(IllegalStateException("More than one view attached to the model"))
        }
        titleSignal.value = Localizer.translate("Landscape")
        if (savedInstanceState != null) {
            editController.restoreState(savedInstanceState)
            importLandscapeController.restoreState(savedInstanceState)
            commentOpened = savedInstanceState.getBoolean("comment_opened", false)
        }

        // Starts at 1 and drops to 0 when the location already names a landscape other than
        // "#global".
        selectMode = 1

        val selectedLandscapeId = pritaVanParams.locationInfo.findLandscapeId()
        if (selectedLandscapeId != null && "#global" != selectedLandscapeId) {
            selectMode = 0
        }

        toolbarVisibleSignal.value = !pritaVanParams.isEmbedded

        // Params must be stored before the listeners and showCurrentLandscapeSection below, which
        // read _pritaVanParams.
        updateOrganizerParams(pritaVanParams)
        // The listeners stay registered for the model's life, so a second view does not add a
        // second copy.
        if (!viewListenersAdded) {
            viewListenersAdded = true
            actionModeController.deleteDialogSignal.addLambda {
                onShowDeleteLandscapesDialog(checkNotNull(it))
            }

            actionModeController.progressSignal.addLambda {
                onProgressStateChanged(ProgressState.of(checkNotNull(it)))
            }

            // Shared by the action-mode controller and the repository. It refreshes the section
            // when the current item is removed or updated, then passes every change on through
            // itemChangeSignal.
            val listener = fromLambda { event: ItemChangeEvent ->
                val change = checkNotNull(event)

                // A removed current landscape is replaced by the village landscape when available
                val targetItem = if (change.removed && change.item.landscapeId == currentLandscapeState.value.item?.landscapeId) {
                    val category = viewItemRepository.getCategoryItem("native")
                    // When the native category or that item is missing, the removed item itself
                    // stays in the section.
                    category?.items?.find { it.landscapeId == "com.yowindow.village" } ?: change.item
                } else if (change.updated && change.item.landscapeId == currentLandscapeState.value.item?.landscapeId) {
                    change.item
                } else {
                    null
                }

                if (targetItem != null) {
                    updateCurrentLandscapeSection(targetItem)
                }
                itemChangeSignal.dispatch(change)
            }

            actionModeController.onItemChanged.add(listener)
            viewItemRepository.changeEvent.add(listener)
        }
        // commentOpened may have come from the saved state, so a recreated view does not reopen
        // the comment.
        if (!commentOpened) {
            val comment = pritaVanParams.landscapeComment
            if (comment != null) {
                openInitialLandscape(comment)
            }
        }

        showCurrentLandscapeSection()

        // Added on each view creation and removed in onViewDestroyed, so only one copy stays
        // registered.
        locationManager.onChange.addLambda(onLocationChange)
        // Runs last, so params and listeners exist before the first list reaches onItemsLoaded.
        loadCategories()
    }

    /**
     * Routes results by request code: 3 passes a chosen photo, 4 a browsed file, 6 notifies action
     * mode, 11 and 12 handle a photo result, and 12 and 13 also go to the importer as copies with
     * request codes 1 and 2. Unknown codes are ignored.
     */
    fun onCardResultInternal(result: ActivityResultData) {
        when (result.requestCode) {
            3 -> {
                if (result.resultCode != 10) return
                val payload = result.uri ?: return
                Log2.info("PritaVanViewModel", "onPhotoSelected uri=$payload, type=${result.type}")
                editController.onPhotoSelected(payload)
            }
            4 -> {
                if (result.resultCode == 10) {
                    val path = result.uri ?: return
                    Log2.info("PritaVanViewModel", "onBrowseFileResult: uri=$path, type=${result.type}")
                    onBrowseFileSelected(path)
                }
            }
            6 -> actionModeController.onActivityResult()
            11 -> onPhotoResult(result.resultCode, result.uri)
            12 -> {
                onPhotoResult(result.resultCode, result.uri)
                importLandscapeController.onActivityResult(result.copy(requestCode = 1))
            }
            13 -> {
                // Code 13 needs the storage folder option to be set; otherwise checkNotNull throws
                // IllegalStateException("Storage uri is null").
                checkNotNull(GeneralOptions.storageYoWindowFolder) { "Storage uri is null" }
                importLandscapeController.onActivityResult(result.copy(requestCode = 2))
            }
        }
    }

    /**
     * An active discovery prompt is replaced by an inactive one so the next view does not find it
     * open.
     */
    fun onViewDestroyed() {
        Log2.info("PritaVanViewModel", "onViewDestroyed")
        viewAttachCount--
        locationManager.onChange.removeLambda(onLocationChange)
        val state = selectModeSignal.value
        if (state != null && state.isActive) {
            selectModeSignal.value = SelectModeState(false)
        }
    }

    fun onAddClick() {
        Log2.info("PritaVanViewModel", "onAddClick")
        showAddLandscapeMenu()
    }

    /**
     * Always returns true. An open discovery prompt is closed first by changing the same state
     * object and setting it again; otherwise the screen finishes with no landscape and result code
     * 11.
     */
    fun onBackPressed(): Boolean {
        val prevState = selectModeSignal.value
        if (prevState != null && prevState.isActive) {
            prevState.isActive = false
            selectModeSignal.value = prevState
            return true
        }

        finishWithResult(null, 11)
        return true
    }

    fun onCameraClick() {
        // In discovery the prompt is cleared and the event logged before the camera opens.
        if (editController.isDiscovery()) {
            clearSelectModeState()
            Analytics2.logEvent("lo_discovery_open_camera", null)
        }
        editController.openCamera()
    }

    fun onPhotoFileSelected(photoFileUri: String) {
        editController.onPhotoTaken(photoFileUri)
    }

    /**
     * Fully rebinds the author category when it has items. The native category is rebound only
     * when its layout flag no longer matches the orientation, and in that case an active discovery
     * prompt is set again as a new active state.
     */
    fun onConfigurationChanged() {
        Log2.info("PritaVanViewModel", "onConfigurationChanged")
        val items = viewItemRepository.categoryItemsMap

        val categoryAuthor = items["author"]
        val hasAuthorItems = categoryAuthor?.items?.isNotEmpty() == true
        if (hasAuthorItems) {
            val resetState = CategoryStateChange("author")
            resetState.isFullRebind = true
            onCategoryStateChanged(resetState)
        }

        val isLandscapeLayout = !isPortrait
        val target = checkNotNull(items["native"])

        if (target.isLandscapeLayout == isLandscapeLayout) {
            return
        }

        target.isLandscapeLayout = isLandscapeLayout
        val state = CategoryStateChange(target.id)
        state.isFullRebind = true
        onCategoryStateChanged(state)
        val discovery = selectModeSignal.value
        if (discovery != null && discovery.isActive) {
            selectModeSignal.value = SelectModeState(true)
        }
    }

    /**
     * Clears the prompt only in discovery; the add menu opens either way.
     */
    fun onDiscoveryAddClick() {
        if (editController.isDiscovery()) {
            clearSelectModeState()
        }
        showAddLandscapeMenu()
    }

    fun onAddMenuItemClick(item: DialogListItem) {
        // Codes match those set in showAddLandscapeMenu; any other code throws Error.
        when (item.code) {
            0 -> onCameraClick()
            1 -> onBrowsePhotoClick()
            2 -> onBrowseClick()
            else -> throw Error("Unknown item " + item.code)
        }
    }

    // The phone organizer's (PritaVanFragment's) names for the signals and actions above.

    @JvmField
    val currentSection = currentLandscapeState

    /**
     * Each alias is the same object as the member it names, so listeners added through either one
     * see the same values.
     */
    @JvmField
    val featureEnabled = toolbarVisibleSignal

    @JvmField
    val onItemChanged = itemChangeSignal

    @JvmField
    val onItemChooser = deleteDialogState

    @JvmField
    val onCreateLandscape = actionSheetState

    /** Messages for the screen's log. */
    @JvmField
    val onLogMessage = Signal<String>()

    /** Asks the screen for the storage permission dialog, with the request code its button uses. */
    @JvmField
    val onShowStorageDialog = Signal<Int>()

    // The delete request last shown, which onDeleteConfirmed carries out.
    private var deleteRequest: DeleteDialogRequest? = null

    /**
     * Runs after the property initializers above it, in declaration order, and records every
     * delete request so onDeleteConfirmed can run its action later.
     */
    init {
        actionModeController.deleteDialogSignal.addLambda { deleteRequest = it }
    }

    /**
     * The same params object as pritaVanParams, and throws likewise before onViewCreated.
     */
    val organizerParams: LocationParams get() = pritaVanParams

    val organizerState: ValueSignal<ActionModeState> get() = actionModeState

    /** The create-landscape row's state: the photo discovery's select mode. */
    @Suppress("UNCHECKED_CAST")
    fun getCreateLandscapeState(): ValueSignal<SectionEvent?> = selectModeSignal as ValueSignal<SectionEvent?>

    /**
     * Replaces any earlier listener; only one is kept.
     */
    fun setOnLoadStateChanged(listener: (LoadState) -> Unit) {
        onCategoryChangeListener = listener
    }

    /**
     * The request is cleared before its action runs, so a second confirmation does nothing; a
     * request without an action is simply dropped.
     */
    fun onDeleteConfirmed() {
        val request = deleteRequest ?: return
        deleteRequest = null
        request.action?.invoke()
    }

    /**
     * This line and the one-line functions below forward to the methods above, under the names the
     * screen uses.
     */
    fun onLoadingCancelled() = onRetryImport()

    fun onResumeDiscovery() = requestDiscovery()

    fun onScrollStarted() = markStarted()

    fun onTutorialDismissed() = onDiscoveryDismissed()

    fun onSurpriseItemSelected(surpriseId: String) = onSurpriseSelected(surpriseId)

    fun onActivityRequestHandled(request: ActivityRequest) = onActivityStateChanged(request)

    fun onStorageEvent(itemId: Int) = onActionModeMenuItemClick(itemId)

    fun onActionBarClosed() = onActionModeSecondaryClick()

    /** The create-landscape row: its camera button, its photos button, and the row itself. */
    fun onCreateItemClick() = onCameraClick()

    fun onCreateSecondaryAction() = onBrowsePhotoClick()

    fun onCreateTertiaryAction() = onDiscoveryAddClick()

    /** A category in edit mode: its restore and add buttons. */
    fun onCategoryPrimaryAction() = onRestoreUserItemsClick()

    fun onCategorySecondaryAction() = onAddClick()

    /** The debug test button: logs its click. */
    fun onTestButtonClick() {
        Log2.info("PritaVanViewModel", "onTestButtonClick")
    }
}
