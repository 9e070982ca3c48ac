/*
 * Drives a landscape card: onViewCreated parses the item JSON from the view arguments into
 * currentLandscape, builds the action menu and starts a manifest load when the info has no
 * manifest. Menu picks either post a dialog request through a ValueSignal or hand the item to
 * EditLandscapeController, whose activity requests and save events come back through callbacks.
 * The unlock, rewarded-video, delete, surprise and back paths all end in finishWithResult, which
 * merges the stored view arguments with extra details and passes a LandscapeResult to onFinish.
 * onViewCreated must run first, because viewArguments is lateinit and the location and binding
 * properties read it.
 */
package app.cover

import ads.AdState
import ads.LandscapeTrialHelper
import editor.EraserResult
import app.landscape.importer.EditLandscapeController
import app.landscape.importer.LandscapePickerController
import app.landscape3.FileLandscapeRepository
import app.pritavan.ActionModeState
import app.pritavan.LandscapeChangeEvent
import app.pritavan.LandscapeItem
import app.util.Bundle2
import app.viewitems.AuthorCategory
import app.viewitems.RecentCategory
import cache.LandscapeCache
import app.locale.Localizer
import app.common.Log2
import rs.lib.mp.event.ValueSignal
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.Task
import app.data.result.ActivityRequest
import ui.DeleteDialogRequest
import app.data.result.DialogListItem
import ui.LandscapeResult
import app.data.result.PermissionDialogResult
import app.data.result.ProgressState
import ui.PropertyListItem
import viewmodel.BaseViewModel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.ui.BooleanRepo
import yo.lib.mp.model.landscape.ui.LandscapeCheckBox
import yo.lib.mp.model.landscape.ui.LandscapePropertiesUi
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.GeneralOptions

/**
 * ViewModel for the landscape card.
 *
 * - [bindingProperties] and [landscapeActions] are child controllers;
 * - [currentLandscape] drives the menu items, the open/unlock buttons, the title
 *   and the properties list;
 * - edit activities are opened via the [onEditLandscape] callback and their
 *   results flow into [landscapeActions];
 * - the final result ([LandscapeResult]) is delivered to [onFinish].
 */
class LandscapeCardViewModel : BaseViewModel() {

    /**
     * The shown item. Methods that only react to events return early when it is null, while
     * getTitle, unlockLandscape and finishEditing use checkNotNull and throw IllegalStateException
     * instead.
     */
    val currentLandscape = ValueSignal<LandscapeItem?>(null)
    /**
     * Starts inactive; updateMenuState replaces it with an active state that carries the action
     * codes.
     */
    val menuState = ValueSignal(ActionModeState(false))
    val deleteDialog = ValueSignal(DeleteDialogRequest(false))
    /**
     * Carries the two sky-erase choices; the id of the chosen item comes back through
     * onSkyEraseOption.
     */
    val skyEraserDialog = ValueSignal(DeleteDialogRequest(false))

    /**
     * Invoked only by unlockLandscape, and only for a premium item under a free license with
     * locking enabled.
     */
    var onUnlockRequested: (() -> Unit)? = null
    /**
     * loadLandscapeInfo calls this with true at once when a manifest is already present.
     */
    var onManifestReady: ((Boolean) -> Unit)? = null

    /**
     * updateBindingProperties configures it, and in geo-location mode its applied selection is
     * read by finishWithResult and handleBackPressed.
     */
    val bindingProperties = LandscapePickerController()
    /**
     * Set by onLandscapeSelected. Once true, back press finishes with code 13 and finishEditing
     * adds the "edited" flag.
     */
    private var edited = false
    /**
     * When true and the manifest has no propertiesUi, buildPropertiesUi returns six placeholder
     * checkboxes.
     */
    private var customUiEnabled = false
    /**
     * Non-null while a manifest load is running, which keeps loadLandscapeInfo from starting a
     * second task.
     */
    internal var manifestLoadTask: Task? = null
    private lateinit var viewArguments: Bundle2

    /**
     * Throws IllegalStateException when no item is set.
     */
    fun isRemoteOrNativeLandscape() = checkNotNull(currentLandscape.value)
        .let { LandscapeInfo.isRemote(it.landscapeId) || LandscapeInfo.isNative(it.landscapeId) }

    private val landscapeActions = EditLandscapeController()
    /**
     * The host must assign all of these lateinit callbacks before the methods that invoke them
     * run, or Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var onVideoSectionUpdated: (Boolean) -> Unit
    lateinit var onOpenButtonUpdated: (ProgressState) -> Unit
    lateinit var onUnlockButtonUpdated: (ProgressState) -> Unit
    lateinit var onProgressViewVisibilityChanged: (Boolean) -> Unit
    lateinit var onShowToast: (PermissionDialogResult) -> Unit
    lateinit var onEditLandscape: (ActivityRequest) -> Unit
    lateinit var onFinish: (LandscapeResult) -> Unit

    /**
     * Hides the progress view in both branches. On success the item is evicted from LandscapeCache
     * and the card finishes with code 12. If the item is already null, nothing more happens.
     */
    internal fun onDeleteFinished(result: Boolean) {
        onProgressViewVisibilityChanged.invoke(false)
        if (result) {
            val item = currentLandscape.value ?: return
            LandscapeCache.remove(item)
            finishWithResult(12)
        } else {
            onShowToast.invoke(PermissionDialogResult(Localizer.get("Error"), false))
        }
    }

    internal fun onLandscapeSelected(landscapeChange: LandscapeChangeEvent?) {
        val landscapeId = landscapeChange?.landscapeId ?: return
        // The flag is set before the item check, so even an event for a different landscape counts
        // as an edit.
        edited = true
        val item = currentLandscape.value ?: return
        // A save for a different landscape id closes the card with code 13 instead of updating it.
        if (item.landscapeId != landscapeId) {
            finishWithResult(13)
            return
        }
        // Throws if the collection has no info for the saved id. Otherwise the item is rebuilt as
        // an "author" item from fresh info.
        val info = checkNotNull(LandscapeInfoCollection.getOrNull(landscapeId))
        currentLandscape.value = FileLandscapeRepository.createItem("author", info)
    }

    private fun showDeleteDialog() {
        val item = currentLandscape.value ?: return
        deleteDialog.value = DeleteDialogRequest(true).apply {
            // The item title fills the {0} placeholder.
            message = Localizer.format("Delete landscape \"{0}\"?", item.title)
        }
    }

    private fun onSkyEraseRequested() {
        val item = currentLandscape.value ?: return
        val info = item.info
        // Throws for any other category; updateMenuState offers this action only for "author"
        // items.
        check(item.categoryId == "author")
        if (info == null) return
        // An auto-masked sky lets the user choose between a manual cut and the edit flow;
        // otherwise the manual cut starts directly.
        if (info.defaultView.manifest.wasSkyAutoMasked) {
            skyEraserDialog.value = DeleteDialogRequest(true).apply {
                items = arrayOf(
                    DialogListItem(268435456, Localizer.get("Cut the sky yourself")),
                    DialogListItem(16777216, ActionModeState.labelFor(16777216))
                )
            }
        } else {
            landscapeActions.cutSkyManually(item)
        }
    }

    fun onSkyEraseOption(option: Int) {
        val item = currentLandscape.value ?: return
        // The option values equal the DialogListItem ids posted by onSkyEraseRequested; any other
        // value is ignored.
        when (option) {
            268435456 -> landscapeActions.cutSkyManually(item)
            16777216 -> landscapeActions.editLandscape(item)
        }
    }

    fun onSkyEraserResult(result: EraserResult) {
        landscapeActions.onEraserFinished(result)
    }

    fun onPropertyChanged(index: Int, value: Boolean) {
        // The properties UI is rebuilt on every call, so index must be a child position as
        // reported by propertyItems. A non-checkbox child at that index throws ClassCastException.
        val photoProps = buildPropertiesUi() ?: return
        val checkBox = photoProps.children[index] as LandscapeCheckBox
        // The value is written through the repo; for the water and ice switches that updates
        // GeneralOptions.
        checkNotNull(checkBox.repo).b = value
        Log2.i(TAG, "onLandscapePropertyChanged: " + checkBox.id + " -> " + value)
    }

    private fun finishEditing(landscapeUnlocked: Boolean) {
        val details = Bundle2()
        // Flags are added only when true. For example, edited=true with landscapeUnlocked=false
        // yields a bundle holding only "edited".
        if (edited) {
            details.putBoolean("edited", true)
        }
        if (landscapeUnlocked) {
            details.putBoolean("landscape_unlocked", true)
        }
        val item = checkNotNull(currentLandscape.value)
        // Code 10, with the landscape id passed as uri.
        finishWithResult(10, details, item.landscapeId)
    }

    private fun finishWithResult(resultCode: Int, result: Bundle2? = null, uri: String? = null) {
        Log2.i(TAG, "done: code=$resultCode, uri=$uri")
        val details = Bundle2()
        // The view arguments go in first and the result entries are added after them.
        details.putAll(viewArguments)
        if (result != null) {
            details.putAll(result)
        }
        // A binding selection is reported only in geo-location mode and only after the picker
        // applied one.
        if (isGeoLocation) {
            if (bindingProperties.selectionApplied) {
                details.putInt("bindingPropItem", bindingProperties.getSelectedIndex())
            }
        }
        onFinish.invoke(LandscapeResult(resultCode, details, uri))
    }

    fun unlockLandscape() {
        val licenseManager = YoModel.licenseManager
        val item = checkNotNull(currentLandscape.value)
        // The card finishes at once if any one condition fails. Example: a paid license gives
        // finishEditing(false); a free license with a premium item and locking enabled reaches
        // onUnlockRequested.
        if (!licenseManager.isFree || !item.isPremium || !YoModel.isLandscapeLockingEnabled) {
            finishEditing(false)
            return
        }
        onUnlockRequested?.invoke()
    }

    /**
     * The open button, the unlock button and onOpenRequested all take the same unlockLandscape
     * path.
     */
    fun onOpenButtonClick() {
        unlockLandscape()
    }

    fun onUnlockButtonClick() {
        unlockLandscape()
    }

    fun onOpenRequested() {
        unlockLandscape()
    }

    /**
     * Button and video-section states are refreshed whenever the card resumes or the license
     * changes.
     */
    fun onResume() {
        updateLicenseState()
    }

    fun onLicenseChanged() {
        updateLicenseState()
    }

    fun onRewardedVideoResult(result: AdState) {
        Log2.d("onRewardedVideoFinish(), result=" + result.state)
        // These three states return without applying a trial or finishing.
        if (result.state == 6 || result.state == 2 || result.state == 5) {
            return
        }
        val info = requireLandscapeInfo()
        // The trial is applied with isLoadedOrShown, and the same flag becomes landscape_unlocked
        // in finishEditing. requireLandscapeInfo throws if info is missing.
        LandscapeTrialHelper.applyTrial(info, result.isLoadedOrShown)
        finishEditing(result.isLoadedOrShown)
    }

    fun onSurpriseSelected(id: String) {
        val details = Bundle2()
        details.putString("surprise_id", id)
        // Code 14 carries only the surprise id, with no uri.
        finishWithResult(14, details)
    }

    fun openLandscape() {
        // Shows progress before dispatching deletion by category; the callback goes to
        // onDeleteFinished, which hides it again. Categories other than "author" and "recent"
        // throw.
        onProgressViewVisibilityChanged.invoke(true)
        val item = currentLandscape.value ?: return
        when (item.categoryId) {
            "author" -> AuthorCategory.deleteLandscape(item) { success -> onDeleteFinished(success) }
            "recent" -> RecentCategory.deleteRecentLandscape(item) { success -> onDeleteFinished(success) }
            else -> throw IllegalStateException("Not implemented")
        }
    }

    fun onMenuItemSelected(action: Int) {
        val item = currentLandscape.value ?: return
        // These codes match the ones updateMenuState adds; the other menu codes, 2 and 16, are
        // ignored here.
        when (action) {
            1 -> landscapeActions.editProperties(item)
            4096 -> showDeleteDialog()
            65536 -> landscapeActions.editCrop(item)
            1048576 -> landscapeActions.editSky(item)
            268435456 -> onSkyEraseRequested()
        }
    }

    private fun updateLicenseState() {
        val licenseManager = YoModel.licenseManager
        val item = currentLandscape.value ?: return
        // For example, free license and premium item: open gets false, unlock gets true. Under a
        // paid license the flags are reversed.
        val ff = licenseManager.isFree && item.isPremium
        onOpenButtonUpdated.invoke(ProgressState(!ff, Localizer.get("Open")))
        onUnlockButtonUpdated.invoke(ProgressState(ff, Localizer.get("Unlock landscape")))
        // The video section also requires the item to be locked.
        val fe = licenseManager.isFree && item.isPremium && item.isLocked
        onVideoSectionUpdated.invoke(fe);
    }

    internal fun updateMenuState() {
        val item = currentLandscape.value ?: return
        // "author" items get the custom editing actions; "recent" items only get delete.
        val customProperties = item.categoryId == "author"
        val canDelete = item.categoryId == "recent"
        val state = ActionModeState(true)
        val landscapeManager = YoModel.landscapeManager
        // Throws if the view arguments have no locationId.
        val selectedId = landscapeManager.resolveLandscapeIdForLocationId(locationId)
        // The surprise action appears only for the landscape resolved for this location, and only
        // when its loaded manifest has a non-empty surprise menu.
        if (selectedId == item.landscapeId) {
            val info = LandscapeInfoCollection.getOrNull(selectedId)
            if (info != null) {
                val manifest = if (info.hasManifest) info.manifest else null
                val surpriseMenuUi = manifest?.surpriseMenuUi
                if (surpriseMenuUi != null && !surpriseMenuUi.children.isEmpty()) {
                    state.addAction(2, true)
                }
            }
        }

        if (YoModel.isShareAvailable) {
            // For "author" items the share action is added with false.
            state.addAction(16, !customProperties)
        }
        if (canDelete || customProperties) {
            state.addAction(4096, true)
        }
        if (customProperties) {
            val info = item.info
            // The sky action requires a loaded manifest whose default view wants sky.
            if (info != null && info.hasManifest && info.defaultView.manifest.wantSky) {
                state.addAction(1048576, false)
            }
            state.addAction(268435456, true)
            state.addAction(65536, false)
            state.addAction(1, false)
        }
        // Example: a "recent" item with sharing available gets 16 with true and 4096 with true.
        menuState.value = state
    }

    private fun buildPropertiesUi(): LandscapePropertiesUi? {
        val item = checkNotNull(currentLandscape.value)
        // Null when the item has no info, and also when the manifest is not loaded.
        val info = item.info ?: return null
        var photoProps: LandscapePropertiesUi? = null
        // Placeholders take priority, then picture-type manifests get built water and ice
        // switches, and other types use the manifest's own propertiesUi.
        if (customUiEnabled && info.hasManifest && info.manifest.propertiesUi == null) {
            photoProps = LandscapePropertiesUi()
            var i = 0
            // Makes six unchecked boxes, id_0 to id_5, with no repo attached.
            while (i < 6) {
                val checkBox = LandscapeCheckBox()
                checkBox.label = "name $i"
                checkBox.default = false
                checkBox.id = "id_$i"
                photoProps.children.add(checkBox)
                i++
            }
        } else if (info.hasManifest) {
            if (info.manifest.type == "picture") {
                // Throws IllegalStateException if a picture manifest carries its own properties
                // UI.
                check(info.manifest.propertiesUi == null)
                photoProps = buildPhotoPropertiesUi(info)
            } else {
                photoProps = info.manifest.propertiesUi
            }
        }
        return photoProps
    }

    // Water and ice switches are offered when one of the views has water
    private fun buildPhotoPropertiesUi(info: LandscapeInfo): LandscapePropertiesUi? {
        // Stays null when no view has water.
        var photoProps: LandscapePropertiesUi? = null
        for (view in info.manifest.views) {
            if (view.water != null) {
                photoProps = LandscapePropertiesUi()
                var checkBox = LandscapeCheckBox()
                checkBox.id = "water"
                checkBox.label = Localizer.get("Water")
                // The switch reads and writes GeneralOptions, not the landscape itself.
                checkBox.repo = WaterRepo()
                photoProps!!.children.add(checkBox)
                checkBox = LandscapeCheckBox()
                checkBox.id = "ice"
                checkBox.label = Localizer.get("Ice")
                checkBox.repo = IceRepo()
                photoProps!!.children.add(checkBox)
                // Stops at the first view with water, so at most one water/ice pair is built.
                break
            }
        }
        return photoProps
    }

    /**
     * False when the argument is absent.
     */
    val isGeoLocation: Boolean
        get() = viewArguments.getBoolean("isGeoLocation", false)

    private val locationId: String
        get() = checkNotNull(viewArguments.getString("locationId"))

    /**
     * Falls back to an empty string when the location has no name.
     */
    private val locationName: String
        get() = LocationInfoCollection.get(locationId).name ?: ""

    private fun requireLandscapeInfo() = checkNotNull(currentLandscape.value?.info)

    private val bindingType: Int
        get() = viewArguments.getInt("bindingType")

    /**
     * Native items use their own title, falling back to "Landscape". The "random" category gets a
     * fixed title, and all others get "Landscape" even if they have a title.
     */
    fun getTitle(): String {
        val item = checkNotNull(currentLandscape.value)
        return if (item.isNative) {
            item.title ?: Localizer.get("Landscape")
        } else if (item.categoryId == "random") {
            Localizer.get("Random landscape")
        } else {
            Localizer.get("Landscape")
        }
    }

    val propertyItems: List<ProgressState>
        get() {
            // Recomputed on every read.
            val photoProps = buildPropertiesUi() ?: return emptyList()
            val items = ArrayList<ProgressState>()
            for (index in photoProps.children.indices) {
                val control = photoProps.children[index]
                if (control is LandscapeCheckBox) {
                    val item = PropertyListItem()
                    val repo = checkNotNull(control.repo)
                    item.value = repo.b
                    // The index is the position in children, so non-checkbox children leave gaps.
                    // Example: with a checkbox, another control and a checkbox, the items get
                    // indices 0 and 2.
                    item.index = index
                    item.label = Localizer.get(control.label)
                    items.add(item)
                }
            }
            return items
        }

    fun loadLandscapeInfo() {
        if (manifestLoadTask != null) {
            Log2.w(TAG, "loadLandscapeInfo: manifest already loading ...")
            return
        }
        val item = currentLandscape.value ?: return
        // An already loaded manifest is reported as ready without starting a task.
        if (item.info?.hasManifest == true) {
            onManifestReady?.invoke(true)
            return
        }
        Log2.i(TAG, "loadLandscapeInfo")
        val task = LandscapeManifestLoadTask(item.landscapeId)
        task.onFinishSignal.addLambdaPersistent(ManifestLoadHandler(task, item, this))
        // The task is stored before start so any call made meanwhile sees a load in progress.
        manifestLoadTask = task
        task.start()
    }

    /**
     * Returns true when it closed the card and false to let the host handle back. Pending edits
     * win with code 13; otherwise an applied geo binding finishes with code 10 and no uri.
     */
    fun handleBackPressed(): Boolean {
        if (edited) {
            finishWithResult(13)
            return true
        }
        val item = currentLandscape.value ?: return false
        if (isGeoLocation) {
            if (bindingProperties.selectionApplied) {
                finishWithResult(10)
                return true
            }
        }
        return false
    }

    fun updateBindingProperties() {
        // Requires viewArguments. refresh runs last so it sees the mode, name and index set just
        // before it.
        bindingProperties.geoLocationEnabled = isGeoLocation
        bindingProperties.locationName = locationName
        bindingProperties.setSelectedIndex(bindingType)
        bindingProperties.refresh()
    }

    /**
     * Applies the arguments to the card: restores the landscape item, updates the menu,
     * starts manifest loading when needed and subscribes to the landscape actions controller.
     */
    fun onViewCreated(args: Bundle2) {
        // Stored first because updateMenuState reads locationId from it.
        viewArguments = args
        val jsonString = args.getString("item")
        val itemJson = JsonUtil.parse(jsonString)
        val newItem = LandscapeItem.fromJson(itemJson)
        // Info comes from the collection and may be null until the manifest loads.
        newItem.info = LandscapeInfoCollection.getOrNull(newItem.landscapeId)
        currentLandscape.value = newItem
        val item = currentLandscape.value ?: return
        Log2.i(TAG, "onViewCreated: $item")
        updateMenuState()
        val info = item.info
        if (info == null || !info.hasManifest) {
            // A native landscape without a manifest returns here, before any load starts.
            if (LandscapeInfo.isNative(item.landscapeId)) {
                return
            }
            loadLandscapeInfo()
        }
        // Controller activity requests go to the host, and saved events go to onLandscapeSelected;
        // a null payload throws.
        landscapeActions.onOpenActivity.add { request: ActivityRequest? ->
            onEditLandscape.invoke(checkNotNull(request))
        }
        landscapeActions.onLandscapeSaved.add { e: LandscapeChangeEvent? ->
            onLandscapeSelected(checkNotNull(e))
        }
    }

    private fun cancelManifestLoad() {
        manifestLoadTask?.let { task ->
            task.onFinishSignal.clear2()
            task.cancel()
            manifestLoadTask = null
        }
    }

    /**
     * Releases the child controllers and signals.
     */
    override fun onCleared() {
        deleteDialog.clear2()
        skyEraserDialog.clear2()
        landscapeActions.dispose()
        cancelManifestLoad()
        bindingProperties.stop()
        // Dropping the host callbacks keeps the cleared model from calling into the view.
        onUnlockRequested = null
        onManifestReady = null
    }

    /**
     * Unlike onCleared, this leaves the dialogs, the controller subscriptions and the callbacks in
     * place.
     */
    fun reset() {
        bindingProperties.stop()
        cancelManifestLoad()
    }

    /**
     * Backs the water switch with the general water option.
     */
    private class WaterRepo : BooleanRepo {
        override var b: Boolean
            get() = GeneralOptions.toShowWaterInPhotoLandscapes
            set(value) {
                GeneralOptions.toShowWaterInPhotoLandscapes = value
            }
    }

    /**
     * Same as WaterRepo, but for the ice option.
     */
    private class IceRepo : BooleanRepo {
        override var b: Boolean
            get() = GeneralOptions.toShowIceInPhotoLandscapes
            set(value) {
                GeneralOptions.toShowIceInPhotoLandscapes = value
            }
    }

    companion object {
        /**
         * Used as the log tag in Log2 calls.
         */
        private const val TAG = "PritaVan::LandscapeCardViewModel"
    }
}
