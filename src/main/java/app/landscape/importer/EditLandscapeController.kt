package app.landscape.importer

import app.common.Log2
import app.data.result.ActivityRequest
import app.data.result.PermissionDialogRequest
import app.data.result.PermissionDialogResult
import app.globals.SafStorage
import app.locale.Localizer
import app.menu.Permission
import app.pritavan.LandscapeChangeEvent
import app.pritavan.LandscapeItem
import app.util.Bundle2
import app.view.LocationParams
import editor.EraserResult
import rs.lib.mp.event.Signal
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * The photo landscape flows of the organizer and the landscape card, as requests for the screen to
 * start an activity: 1 take a camera photo, 2 pick a gallery photo, 3 open a new photo in the sky
 * eraser, 4 open an author landscape in the editor (its mode in the "mode" extra). The editor's
 * results come back to onEraserFinished (an existing landscape) and onMaskEraserFinished (a new
 * one), which report the landscape saved or created.
 */
class EditLandscapeController {
    val onOpenActivity = Signal<ActivityRequest>()
    val onLandscapeSaved = Signal<LandscapeChangeEvent>()
    val onLandscapeCreated = Signal<LandscapeChangeEvent>()
    val onAuthorLandscapesChanged = Signal<Any>()
    val permissionDialogSignal = Signal<PermissionDialogRequest>()
    val toastSignal = Signal<PermissionDialogResult>()

    private var params: LocationParams? = null
    private var pendingPhotoUri: String? = null

    /**
     * Storage permission asked before photos are read; request code 1.
     */
    val permissionRequest: PermissionDialogRequest
        get() {
            val request = PermissionDialogRequest(arrayOf(Permission.STORAGE))
            request.requestCode = 1
            request.message = Localizer.get("A permission required to open files")
            return request
        }

    fun setParams(params: LocationParams) {
        this.params = params
    }

    /**
     * The organizer was opened to point at the camera and gallery buttons.
     */
    fun isDiscovery(): Boolean = params?.isDiscovery == true

    fun openCamera() {
        onOpenActivity.dispatch(ActivityRequest(1))
    }

    fun browseForPhoto() {
        if (!SafStorage.isSafAvailable() && !SafStorage.storageMigrator.isGranted(Permission.STORAGE)) {
            permissionDialogSignal.dispatch(permissionRequest)
            return
        }
        onOpenActivity.dispatch(ActivityRequest(2))
    }

    fun onPhotoTaken(uri: String) {
        openPhoto(uri, true, true)
    }

    fun onPhotoSelected(uri: String) {
        openPhoto(uri, false, false)
    }

    /**
     * Opens the photo in the sky eraser to make a new landscape; a camera photo's file is removed
     * once the landscape is made from it.
     */
    fun openPhoto(uri: String, isCameraPhoto: Boolean, removeSource: Boolean) {
        Log2.info(TAG, "openPhoto: $uri, camera=$isCameraPhoto")
        pendingPhotoUri = uri
        val extras = Bundle2()
        extras.putBoolean("extra_is_camera_photo", isCameraPhoto)
        extras.putBoolean("param_remove_source", removeSource)
        val request = ActivityRequest(3, extras)
        request.uri = uri
        onOpenActivity.dispatch(request)
    }

    fun editProperties(item: LandscapeItem) {
        openEditor(item, MODE_PROPERTIES)
    }

    fun editSky(item: LandscapeItem) {
        openEditor(item, MODE_HORIZON)
    }

    fun editLandscape(item: LandscapeItem) {
        openEditor(item, MODE_OUTLINE)
    }

    fun editCrop(item: LandscapeItem) {
        openEditor(item, MODE_CROP)
    }

    fun cutSkyManually(item: LandscapeItem) {
        openEditor(item, MODE_ERASER)
    }

    private fun openEditor(item: LandscapeItem, mode: String) {
        Log2.info(TAG, "openEditor: ${item.landscapeId}, mode=$mode")
        val extras = Bundle2()
        extras.putString("landscapeId", item.landscapeId)
        extras.putString("mode", mode)
        val request = ActivityRequest(4, extras)
        request.uri = item.landscapeId
        onOpenActivity.dispatch(request)
    }

    fun onEraserFinished(result: EraserResult) {
        Log2.info(TAG, "onEraserFinished: $result")
        val landscapeId = result.landscapeId
        if (!result.landscapeUpdated || landscapeId == null) {
            onLandscapeSaved.dispatch(LandscapeChangeEvent(landscapeId, null, false))
            return
        }
        onLandscapeSaved.dispatch(LandscapeChangeEvent(landscapeId, nameOf(landscapeId), true))
        onAuthorLandscapesChanged.dispatch(null)
    }

    fun onMaskEraserFinished(result: EraserResult) {
        Log2.info(TAG, "onMaskEraserFinished: $result")
        pendingPhotoUri = null
        val landscapeId = result.landscapeId ?: return
        if (!result.newLandscape) {
            onEraserFinished(result)
            return
        }
        onLandscapeCreated.dispatch(LandscapeChangeEvent(landscapeId, nameOf(landscapeId), true))
        onAuthorLandscapesChanged.dispatch(null)
    }

    private fun nameOf(landscapeId: String): String? {
        val info = LandscapeInfoCollection.getOrNull(landscapeId) ?: return null
        return if (info.hasManifest) info.manifest.name else null
    }

    fun saveState(outState: Bundle2) {
        outState.putString(KEY_PHOTO_URI, pendingPhotoUri)
    }

    fun restoreState(state: Bundle2) {
        pendingPhotoUri = state.getString(KEY_PHOTO_URI)
    }

    fun dispose() {
        onOpenActivity.clear2()
        onLandscapeSaved.clear2()
        onLandscapeCreated.clear2()
        onAuthorLandscapesChanged.clear2()
        permissionDialogSignal.clear2()
        toastSignal.clear2()
    }

    companion object {
        private const val TAG = "EditLandscapeController"
        private const val KEY_PHOTO_URI = "edit_photo_uri"

        // the editor's tools by their codes (EditorTool, SkyResolver)
        const val MODE_PROPERTIES = "props"
        const val MODE_HORIZON = "level"
        const val MODE_OUTLINE = "outline"
        const val MODE_CROP = "crop"
        const val MODE_ERASER = "editor"
    }
}
