/*
 * Holds the photo being edited and drives the photo editor: the screen sequence, loading the
 * photo, server sky inference and saving the landscape. Screens change through screenFlow, which
 * goToNextScreen and the navigate methods set, or through the onNavigate callback. An inference
 * task streams the photo to the server, and its finish handler decodes the returned mask and
 * applies it to photoData. If the photo is not loaded yet, the mask waits for the running load
 * task. A save runs as a CompositeTask; for a brand-new landscape it first looks up a free name,
 * and the lookup's listener appends the real save task. Many later methods are aliases that
 * forward to these core methods, and onCleared drops callbacks, disposes photo state and cancels
 * inference.
 */
package viewmodel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.ViewModel
import app.data.result.PermissionDialogResult
import app.diagnostics.Analytics2
import app.diagnostics.CrashReporter
import editor.EditorTool
import inference.SkyMaskDisposeTask
import loader.PhotoLoadTask
import app.locale.Localizer
import app.common.Log2
import photo.PhotoData as WidgetConfig
import app.common.AppContext
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.ValueSignal
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent
import app.landscape4.SaveLandscapeTask
import inference.InferenceTask as ServerSkyInferenceTask
import app.globals.AppServices
import app.globals.SafStorage
import app.stream.UriStreamProvider as ContentStreamProvider
import app.stream.StreamProvider
import app.stream.UriStreamProvider
import app.util.ThreadChecks
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.server.ml.InferenceAnalytics
import yo.lib.mp.model.server.ml.InferenceTaskParams
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeViewManifest
import landscape2.LandscapeState
import sky.eraser.FindAvailableLandscapeName
import sky.eraser.getLandscapeStorage
import sky.eraser.setSavedAuthorLandscapeCounter

class PhotoViewModel: ViewModel() {
    /**
     * The setter also writes config, so Java callers reading that field see the same object;
     * assigning config directly leaves photoData unchanged.
     */
    var photoData: WidgetConfig? = null
        set(value) {
            field = value
            config = value
        }

    /** The photo being edited, as a field for the Java steps (kept with photoData). */
    @JvmField
    var config: WidgetConfig? = null
    /**
     * The photo that cloneCurrentPhoto replaced; onCleared disposes it unless it has become the
     * current photo again.
     */
    private var previousPhotoData: WidgetConfig? = null

    var onNavigate: ((EditorTool?) -> Unit)? = null
    var onBackPressed: (() -> Unit)? = null
    var onProceed: (() -> Unit)? = null
    var onSaveError: ((PermissionDialogResult?) -> Unit)? = null
    var onSaveSuccess: ((Boolean) -> Unit)? = null
    var onClose: (() -> Unit)? = null
    var onPhotoLoaded: ((WidgetConfig?) -> Unit)? = null
    /**
     * Observers receive the tool to show next; goToNextScreen, the navigate methods and
     * setCurrentTool write it.
     */
    var screenFlow: ValueSignal<EditorTool?> = ValueSignal(null)
    val saving: ValueSignal<Boolean?> = ValueSignal(false)

    private var lastError: RsError? = null
    val error: RsError? get() = lastError

    /**
     * True from the start of saveLandscape until a finish handler clears saveTask.
     */
    val isSaving: Boolean get() = saveTask != null

    val hasPhotoLoadTask: Boolean get() = photoLoadTask != null
    /**
     * At most one inference is tracked; its finish handler or cancelServerInference resets this to
     * null.
     */
    private var serverInference: ServerSkyInferenceTask? = null
    private var saveTask: CompositeTask? = null
    private var photoLoadTask: PhotoLoadTask? = null
    /**
     * Reset to 0 at the start and end of each save and passed to the name lookup and to
     * SaveLandscapeTask.
     */
    private var saveAttempt = 0

    // Caller-supplied options read when saving
    private var params = Bundle()

    /**
     * Keeps the current photo in previousPhotoData and swaps in a temp copy whose source is that
     * photo, so restorePreviousPhoto can return to it. Does nothing when there is no photo.
     */
    private fun cloneCurrentPhoto() {
        val photoData = photoData ?: return
        previousPhotoData = photoData
        this.photoData = createTempCopy(photoData)
    }

    /**
     * Checks storage only when SAF is available. If its directory is unreachable, the stored
     * folder is forgotten and the result is false; in every other case it returns true.
     */
    private fun checkStorageAvailable(): Boolean {
        if (SafStorage.isSafAvailable()) {
            val storage = AppServices.getLandscapeStorage()
            if (!storage.isStorageDirAvailable) {
                storage.forgetCurrentStorageFolder()
                return false
            }
        }
        return true
    }

    /**
     * Fixed order: ROTATE, ERASER_CHOICE, SKY_EDITOR, HORIZON_LEVEL, CROP, and OUTLINE also leads
     * to HORIZON_LEVEL. For example, forward(SKY_EDITOR) sets HORIZON_LEVEL; CROP or any other
     * tool throws.
     */
    private fun goToNextScreen(currentTool: EditorTool) {
        val nextScreen = when (currentTool) {
            EditorTool.ROTATE -> EditorTool.ERASER_CHOICE
            EditorTool.ERASER_CHOICE -> EditorTool.SKY_EDITOR
            EditorTool.SKY_EDITOR -> EditorTool.HORIZON_LEVEL
            EditorTool.HORIZON_LEVEL -> EditorTool.CROP
            EditorTool.OUTLINE -> EditorTool.HORIZON_LEVEL
            else -> throw IllegalArgumentException("No next screen for $currentTool")
        }
        screenFlow.value = nextScreen
    }

    /**
     * Runs when FindAvailableLandscapeName finishes. If no name was found, nothing is appended and
     * the composite finishes with only the lookup. Otherwise the manifest is renamed and a
     * SaveLandscapeTask is queued behind the lookup.
     */
    private val nameFoundListener: (Event?) -> Unit =
        nameFoundListener@{ e: Event? ->
            val task = (e as TaskEvent).task as FindAvailableLandscapeName
            Log2.debug("EraserViewModel", "onFindLandscapeNameFinish: name=${task.name}")
            val name = task.name ?: return@nameFoundListener
            val authorLandscapeNumber = task.authorLandscapeNumber
            // The composite from saveLandscape must still be running, or there is nothing to
            // append the save to.
            checkNotNull(this.saveTask)
            val photoData = checkNotNull(this.photoData)
            val landscape = photoData.landscapeInfo
            val landscapeInfo = checkNotNull(landscape)
            val manifest = landscapeInfo.manifest.copy()
            manifest.name = name
            landscapeInfo.manifest = manifest
            val saveTask = SaveLandscapeTask(saveAttempt, photoData, name)
            // Read from the bundle given to setParams; false when the key is absent.
            saveTask.setAutoSave(params.getBoolean("param_remove_source", false))
            // The author landscape counter is stored only after the save succeeds, so a failed
            // save leaves the counter as it was.
            saveTask.onFinishSignal.add {
                if (saveTask.isSuccess) {
                    GeneralSettings.setSavedAuthorLandscapeCounter(authorLandscapeNumber)
                }
            }
            this.saveTask?.add(saveTask, false, "successive")
        }

    // start rotate functions
    fun startRotate() {
        // Inference starts as soon as the rotate step shows, so the mask can arrive while the user
        // is still rotating.
        screenFlow.value = EditorTool.ROTATE
        requestServerSkyInference()
    }

    fun startPhotoLoad(quality: Int, isTest: Boolean) {
        // Only one load at a time, and photoData must be set. The finish handler clears
        // photoLoadTask so a later load may start.
        check(photoLoadTask == null) { "Task already running"}
        val photoData = checkNotNull(photoData)
        val task = PhotoLoadTask(photoData, quality, isTest)
        this.photoLoadTask = task
        task.onFinishSignal.add {
            Log2.debug("EraserViewModel", "onLoadFinished: %s", task.photoData)
            onPhotoLoaded?.invoke(task.photoData)
            this.photoLoadTask = null
        }
        task.start()
    }

    // server sky inference logic and mask processing functions
    fun requestServerSkyInference(): ServerSkyInferenceTask {
        // Returns the running task instead of starting a second one, so repeated calls share one
        // request. The stream comes from photoUri if set, otherwise from the source landscape's id
        // parsed as a content URI; with neither, it throws.
        Log2.debug("EraserViewModel", "requestServerSkyInference")
        ThreadChecks.assertMainThread()
        val requestedInference = this.serverInference
        if (requestedInference != null) return requestedInference
        val photoData = checkNotNull(this.photoData)
        val context = AppContext.instance().context
        val streamProvider: StreamProvider
        val uri = photoData.photoUri
        val landscape = photoData.source
        if (uri != null) {
            streamProvider = ContentStreamProvider(context, uri)
        } else if (landscape != null) {
            val info = checkNotNull(landscape.landscapeInfo)
            val contentUri = Uri.parse(info.id)
            streamProvider = UriStreamProvider(context, contentUri, "photo.jpg")
        } else {
            throw Error("NOT implemented")
        }
        val task = ServerSkyInferenceTask(streamProvider)
        this.serverInference = task
        // On finish, a missing mask stores the task's error for getSkyMaskError; otherwise the
        // mask is applied.
        task.onFinishSignal.add {
            this.serverInference = null
            if (task.maskBytes == null) {
                this.lastError = task.error
            }
            else {
                onMaskReceived(task)
            }
        }
        task.start()
        return task
    }

    fun requestSkyInferenceWithParams(params: InferenceTaskParams) : ServerSkyInferenceTask {
        // Unlike requestServerSkyInference, this throws if an inference is already running. A
        // failure leaves lastError unchanged.
        Log2.info("EraserViewModel", "requestServerSkyInferenceWithParams")
        ThreadChecks.assertMainThread()
        check(this.serverInference == null)
        val t = ServerSkyInferenceTask(params)
        this.serverInference = t
        t.onFinishSignal.add {
            this.serverInference = null
            if (t.maskBytes != null) {
                onMaskReceived(t)
            }
        }
        t.start()
        return t
    }

    private fun onMaskReceived(task: ServerSkyInferenceTask) {
        Log2.debug("EraserViewModel", "onMaskReceived: success=${task.maskBytes != null}")
        // Fails quietly on missing bytes; bytes that do not decode as an image are logged and
        // reported to analytics, and nothing is applied.
        val bytes = task.maskBytes ?: return
        val mask = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        if (mask == null) {
            Log2.debug("EraserViewModel", "onMaskReceived: error decoding mask")
            InferenceAnalytics.logServerInferenceError("maskDecode")
            return
        }

        Analytics2.instance.logEvent("server_sky_inference_success", null)

        val photoData = this.photoData ?: return
        // If the photo has not loaded, the mask is applied only after the load task succeeds. If
        // no load task exists, an exception is recorded and the mask is dropped.
        if (photoData.photo == null) {
            // Photo data is not loaded yet. Wait for load finish
            val loadTask = this.photoLoadTask
            if (loadTask != null) {
                Log2.debug("EraserViewModel", "onMaskReceived: waiting for photo load task")
                loadTask.onFinishSignal.add {
                    if (loadTask.isSuccess) {
                        applyServerSkyMask(photoData, mask)
                    }
                }
            }
            if (this.photoLoadTask == null) {
                val message = "Photo NOT loaded"
                CrashReporter.instance.recordException(IllegalStateException(message))
            }
        }
        else {
            applyServerSkyMask(photoData, mask)
        }
        // Server-side results are disposed once the mask has been received, even when applying it
        // waits for the photo load.
        val taskParams = task.status?.taskParams
        if (taskParams != null) {
            disposeInferenceResults(taskParams)
        }
    }

    fun cancelServerInference() {
        val serverTask = this.serverInference
        if (serverTask != null) {
            // Listeners are removed before cancelling, so a finish raised by the cancel cannot
            // apply a mask or set lastError.
            serverTask.onFinishSignal.removeAll()

            this.serverInference = null
            serverTask.cancel()
            val taskParams = serverTask.status?.taskParams
            if (taskParams != null) {
                disposeInferenceResults(taskParams)
            }
        }
    }

    fun isInferenceRunning(): Boolean {
        // False when no inference is tracked.
        val task = serverInference ?: return false
        return !task.isFinished
    }

    /**
     * Disposes inference task results on server
     */
    fun disposeInferenceResults(taskParams: InferenceTaskParams) {
        Log2.debug("EraserViewModel", "sendDisposeInferenceTaskResultsRequest: $taskParams")
        // Started without keeping a reference; its result is not observed.
        SkyMaskDisposeTask(taskParams).start()
    }

    fun setParams(params: Bundle) {
        this.params = params
    }

    fun onLeaveScreen(leftScreen: EditorTool) {
        // Inference is cancelled only when leaving ROTATE, the step that started it; a running
        // photo load is cancelled when leaving any screen.
        if (leftScreen == EditorTool.ROTATE) {
            cancelServerInference()
        }
        val task = this.photoLoadTask
        if (task != null) {
            task.onFinishSignal.removeAll()
            task.cancel()
            this.photoLoadTask = null
        }
    }

    fun restorePreviousPhoto() {
        // Returns to the source of a temp copy made by cloneCurrentPhoto or createTempCopy and
        // disposes the copy. Does nothing when the current photo has no source.
        val photoData = this.photoData ?: return
        val previousPhotoData = photoData.source ?: return
        photoData.dispose()
        this.photoData = previousPhotoData
    }

    fun attachSaveCleanup() {
        // Adds a second finish handler to the running save that disposes photoData. It has no
        // effect when no save is running.
        saveTask?.onFinishSignal?.add {
            photoData?.dispose()
            saveTask = null
        }
    }

    fun forward(currentTool: EditorTool) {
        Log2.debug("EraserViewModel", "onForwardClick: $currentTool")
        goToNextScreen(currentTool)
    }

    fun confirmBack(): Boolean {
        onBackPressed?.invoke()
        return true
    }

    fun saveInstanceState(outState: Bundle, flush: Boolean) {
        Log2.debug("EraserViewModel", "onSaveInstanceState: requiresBackup=%b", flush)
        // backupRequired is read in onCleared: a photo with a mask and this flag set is not
        // disposed there.
        if (flush) {
            photoData?.backupRequired = true
        }
        outState.putParcelable("extra_photo_data", photoData)
        outState.putBoolean("extra_is_saving", isSaving)
    }

    fun navigateToOutline() {
        screenFlow.value = EditorTool.OUTLINE
    }

    fun navigateToCrop() {
        screenFlow.value = EditorTool.CROP
    }

    fun navigateToEdit() {
        Log2.debug("EraserViewModel", "onNavigateToEdit")
        val photoData = this.photoData ?: return
        // Throws if the photo has no landscape info.
        val landscape = checkNotNull(photoData.landscapeInfo)
        val wasMasked = landscape.defaultView.manifest.wasSkyAutoMasked
        // An auto-masked photo is replaced by a temp copy with the same bitmap, transform, offsets
        // and scale. Every view is rebuilt with wantSky true and its old horizon level, and
        // orientation info for ids 1 and 2 is copied when present.
        if (wasMasked) {
            // reverts autoMask
            photoData.releaseMask()
            val tempPhotoData = createTempCopy(photoData)
            this.photoData = tempPhotoData
            tempPhotoData.photo = photoData.photo
            tempPhotoData.transform = photoData.transform
            tempPhotoData.offsetX = photoData.offsetX
            tempPhotoData.offsetY = photoData.offsetY
            tempPhotoData.scale = photoData.scale
            val oldManifest = landscape.manifest
            val tempLandscape = checkNotNull(tempPhotoData.landscapeInfo)
            val manifest = tempLandscape.manifest.copy()
            manifest.clearViews()
            for (view in oldManifest.views) {
                val clone = LandscapeViewManifest(manifest)
                clone.wantSky = true
                clone.horizonLevel = view.horizonLevel
                manifest.addView(clone)
            }
            val tempInfo = tempLandscape
            for (id in listOf(1, 2)) {
                val info = landscape.manifest.getOrientationInfo(id)
                if (info != null) {
                    manifest.setOrientationInfo(id, info)
                }
            }
            tempInfo.manifest = manifest
        }

        onNavigate?.invoke(EditorTool.SKY_EDITOR)
    }

    fun navigateToWelcome() {
        Log2.debug("EraserViewModel", "onNavigateToWelcome")
        val photoData = this.photoData ?: return
        val landscape = photoData.landscapeInfo ?: return
        // Welcome is only valid for a landscape whose default view does not yet want sky.
        check(!landscape.defaultView.manifest.wantSky)
        cloneCurrentPhoto()
        onNavigate?.invoke(EditorTool.ERASER_CHOICE)
    }

    // Save functions
    fun saveLandscape() {
        Log2.debug("EraserViewModel", "saveLandscape")
        // Only one save at a time; the finish handler below clears saveTask again.
        check(saveTask == null) { "Save task already running"}

        saveAttempt = 0

        // May forget the current SAF storage folder when its directory is unreachable.
        checkStorageAvailable()

        val photoData = checkNotNull(photoData)
        // A name is looked up only for a new landscape with no source photo. Any other photo is
        // saved directly with a null name.
        val needFindName = photoData.isNewLandscape && photoData.source == null

        saving.value = true
        val saveTask: CompositeTask

        if (needFindName) {
            saveTask = CompositeTask()
            val task = FindAvailableLandscapeName(FindAvailableLandscapeName.createLandscapeCheck(saveAttempt))
            task.onFinishSignal.add(nameFoundListener)
            saveTask.add(task, false, "successive")
        } else {
            saveTask = CompositeTask()
            saveTask.add(SaveLandscapeTask(0, photoData, null))
        }
        this.saveTask = saveTask

        // Clears the running state first, so a new save may start from either outcome. Failure
        // shows a translated error and goes back; success records whether the landscape is new
        // before calling onSaveSuccess.
        saveTask.onFinishSignal.add {
            Log2.debug("EraserViewModel", "saveLandscape: success=" + saveTask.isSuccess)
            this.saveTask = null
            saveAttempt = 0
            saving.value = false
            if (!saveTask.isSuccess) {
                onSaveError?.invoke(PermissionDialogResult(Localizer.translate("Error"), true))
                onBackPressed?.invoke()
            } else {
                landscapeState.newLandscape = photoData.isNewLandscape
                landscapeState.landscapeUpdated = true
                onSaveSuccess?.invoke(saveTask.isSuccess)
            }
        }
        saveTask.start()
    }

    // UI action callbacks
    fun discard() {
        onBackPressed?.invoke()
    }

    fun skip() {
        onProceed?.invoke()
    }

    fun goBack() {
        onBackPressed?.invoke()
    }

    fun noOp() {
    }

    // The editor steps' calls (app/landscape2), in the names they use.

    /** Shows the progress while a save runs. */
    @JvmField
    val progressVisibilityEvent: ValueSignal<Boolean?> = saving

    /**
     * These aliases share storage with the core callbacks, so setting onToast also replaces
     * onSaveError, and so on for the other two.
     */
    var onToast: ((PermissionDialogResult?) -> Unit)?
        get() = onSaveError
        set(value) {
            onSaveError = value
        }

    var onLandscapeSaved: ((Boolean) -> Unit)?
        get() = onSaveSuccess
        set(value) {
            onSaveSuccess = value
        }

    var onSaveRequested: (() -> Unit)?
        get() = onProceed
        set(value) {
            onProceed = value
        }

    /** Set once a save succeeds: whether it made a new landscape. */
    @JvmField
    val landscapeState = LandscapeState()

    /** The params of a server task whose mask could not be fetched; its results are disposed with the model. */
    private var pendingTaskParams: InferenceTaskParams? = null

    fun setPendingTaskParams(params: InferenceTaskParams) {
        pendingTaskParams = params
    }

    /**
     * Reports only a running photo load, not inference or saving.
     */
    fun hasPendingRequest(): Boolean = hasPhotoLoadTask

    fun cancelPendingRequest() {
        val task = photoLoadTask ?: return
        task.onFinishSignal.removeAll()
        task.cancel()
        photoLoadTask = null
    }

    /** The step is done with this tool: the next one shows. */
    fun setTool(tool: EditorTool) = forward(tool)

    fun nextStep(tool: EditorTool) = forward(tool)

    fun setCurrentTool(tool: EditorTool) {
        // Shows the given tool itself, unlike setTool and nextStep, which show the tool after it.
        screenFlow.value = tool
    }

    /** There is no photo to show: the editor is left with no step. */
    fun showEmptyState() {
        onNavigate?.invoke(null)
    }

    fun startSkyMaskTask(): ServerSkyInferenceTask = requestServerSkyInference()

    fun createSkyMaskTask(params: InferenceTaskParams): ServerSkyInferenceTask = requestSkyInferenceWithParams(params)

    fun cancelInference() = cancelServerInference()

    fun getSkyMaskError(): RsError? = error

    /**
     * Advances from ERASER_CHOICE, so screenFlow becomes SKY_EDITOR.
     */
    fun onSkyMaskReady() = forward(EditorTool.ERASER_CHOICE)

    fun startManualErasing(tool: EditorTool) {
        // The tool is only logged; navigateToEdit always opens SKY_EDITOR.
        Log2.debug("EraserViewModel", "startManualErasing: $tool")
        navigateToEdit()
    }

    fun onSkyEraseSkipped() = skip()

    fun restoreUndoState() = restorePreviousPhoto()

    /** The landscape is saved: the editor closes. */
    fun finishEditing() {
        onClose?.invoke()
    }

    fun finish() = finishEditing()

    fun completeEditing() = finishEditing()

    /** The step is left without its changes: the editor goes back. */
    fun cancelEditing() = goBack()

    fun cancel() = cancelEditing()

    // The sky eraser's names: the temp copy over an auto-masked photo is dropped, the saved edit
    // closes the editor, an edit left without changes goes back.
    fun clearOverlay() = restorePreviousPhoto()

    fun commitEdit() = finishEditing()

    fun rollbackEdit() = cancelEditing()

    // Cleanup state
    override fun onCleared() {
        // Observers and callbacks are dropped first, so the cancels and disposals below cannot
        // reach a destroyed screen.
        screenFlow.removeAll()
        onBackPressed = null
        onProceed = null
        onSaveError = null
        onClose = null
        onSaveSuccess = null
        saving.removeAll()
        val photoData = this.photoData
        // A photo is kept while a save runs, or when it has a mask and a backup was requested in
        // saveInstanceState; in every other case it is disposed.
        if (photoData != null && !isSaving && (photoData.mask == null || !photoData.backupRequired)) {
            // Not being saved, and either there is no mask or no backup was requested,
            // so photo data can be disposed
            photoData.dispose()
        }
        // The identity check stops the same object from being disposed twice after
        // restorePreviousPhoto made it current again.
        previousPhotoData?.takeIf { it !== this.photoData }?.dispose()
        onPhotoLoaded = null
        cancelServerInference()
        // Results of a server task recorded with setPendingTaskParams are disposed on the server
        // as well.
        pendingTaskParams?.let { disposeInferenceResults(it) }
    }

    companion object {
        fun createTempCopy(sourceLandscape: WidgetConfig): WidgetConfig {
            // The copy gets the id "#temp", type "picture" and the source manifest's name. The
            // source photo is kept, which restorePreviousPhoto relies on.
            val info = LandscapeInfo("#temp")
            val manifest = LandscapeManifest()
            manifest.type = "picture"
            val sourceManifest = checkNotNull(sourceLandscape.landscapeInfo).manifest
            manifest.name = sourceManifest.name
            info.manifest = manifest
            return WidgetConfig(info, sourceLandscape)
        }

        /**
         * Applies sky mask returned from the server
         */
        fun applyServerSkyMask(photoData: WidgetConfig, source: Bitmap) {
            // The mask is recoloured with SRC_IN, so every pixel takes the filter colour scaled by
            // the source pixel's alpha; transparent areas stay transparent. The source bitmap is
            // recycled here, so callers must not use it afterwards.
            val mask = source.copy(Bitmap.Config.ARGB_8888, true)
            val canvas = Canvas(mask)
            canvas.drawBitmap(source, Matrix(), Paint().apply {
                colorFilter = PorterDuffColorFilter(-2359296, PorterDuff.Mode.SRC_IN) // 0xFFDC0000
            })
            source.recycle()
            val info = checkNotNull(photoData.photo)
            val w = info.width
            val h = info.height
            // Scaled without filtering to the photo's pixel size; for example, a 512x512 mask over
            // a 4000x3000 photo becomes 4000x3000.
            val scaledMask = Bitmap.createScaledBitmap(mask, w, h, false)
            mask.recycle()
            // Any existing mask is released before the new one is assigned.
            photoData.releaseMask()
            Log2.debug("EraserViewModel", "applyServerSkyMask: mask scaled to ${scaledMask.width}x${scaledMask.height}")
            photoData.mask = scaledMask
            val landscape = checkNotNull(photoData.landscapeInfo)
            // The default view is marked auto-masked and wanting sky, which navigateToEdit later
            // checks before reverting the mask.
            val manifest = landscape.manifest.copy()
            val m = manifest.defaultView
            m.wasSkyAutoMasked = true
            m.wantSky = true
            landscape.manifest = manifest
        }
    }
}
