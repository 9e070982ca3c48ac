package yo.skyeraser.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.landscape2.BasePhotoFragment
import app.landscape2.BlurFragment
import app.landscape2.BooleanStorage
import app.landscape2.CropFragment
import app.landscape2.EditorConstants
import app.landscape2.EditorFragment
import app.landscape2.EraserChoiceFragment
import app.landscape2.HorizonLevelFragment
import app.landscape2.RotateFragment
import app.ui.navigation.PreviewFragmentNavigator
import callbacks.WidgetConfigCallbacks
import editor.EditorTool
import editor.SkyResolver
import photo.PhotoData
import viewmodel.PhotoViewModel
import yo.app.R
import yo.lib.android.view.ProgressView
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest

/**
 * The photo editor's host. It is opened with ACTION_OPEN_NEW_PHOTO and a photo's uri (and
 * "param_remove_source") to make a new landscape from the photo; with "action_open_any" it lets the
 * user pick a photo in the gallery and gives back its uri; with ACTION_OPEN_LANDSCAPE and a saved landscape's
 * id it edits that landscape in the step of the "mode" extra. The editor's steps (the
 * app/landscape2 fragments) show one at a time in its fragment container, over a shared progress
 * view, as the view model's screen flow names them. The result carries the landscape's id as data and
 * "param_landscape_updated".
 */
class SkyEraserActivity : AppCompatActivity(), WidgetConfigCallbacks, BooleanStorage {
    /** Whether the editor step reports its use. */
    @JvmField
    var trackEditor = false

    // The steps' names for the same flag.
    var analyticsEnabled: Boolean
        get() = trackEditor
        set(value) {
            trackEditor = value
        }
    var trackEvents: Boolean
        get() = trackEditor
        set(value) {
            trackEditor = value
        }

    private lateinit var viewModel: PhotoViewModel

    /** The caller's extras, and the flags the steps set for the result. */
    private var params = Bundle()

    /** The view model outlives a recreated activity: each instance follows the flow while it lives. */
    private val flowListener: (EditorTool?) -> Unit = { tool -> showTool(tool) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sky_eraser_activity)
        params = savedInstanceState?.getBundle(STATE_PARAMS) ?: Bundle(intent.extras ?: Bundle())
        viewModel = ViewModelProvider(this).get(PhotoViewModel::class.java)
        viewModel.setParams(params)
        viewModel.screenFlow.add(flowListener)
        viewModel.onNavigate = { tool -> showTool(tool) }
        viewModel.onClose = { finishEditor() }
        viewModel.onBackPressed = { goBack() }
        if (savedInstanceState != null) {
            if (viewModel.photoData == null) {
                viewModel.photoData = savedInstanceState.getParcelable("extra_photo_data")
            }
            return
        }
        if (intent.action == ACTION_OPEN_NEW_PHOTO && intent.data != null) {
            openNewPhoto(checkNotNull(intent.data))
        } else if (intent.action == ACTION_OPEN_LANDSCAPE && intent.data != null) {
            openLandscape(checkNotNull(intent.data))
        } else if (intent.action == ACTION_OPEN_ANY) {
            pickPhoto()
        } else {
            viewModel.showEmptyState()
        }
    }

    /** A new picture landscape from the photo, its name found on save; the wizard starts at the rotation. */
    private fun openNewPhoto(uri: Uri) {
        val info = LandscapeInfo("#new")
        val manifest = LandscapeManifest()
        manifest.type = "picture"
        info.manifest = manifest
        val photoData = PhotoData(info)
        photoData.photoUri = uri
        photoData.isNewLandscape = true
        photoData.isForward = true
        viewModel.photoData = photoData
        viewModel.startRotate()
    }

    /**
     * A saved landscape (the card's and the organizer's edits), as the app knows it: its photo and mask
     * are loaded from its file, which the saver reads the photo back from; the step of the "mode" extra
     * (an EditorTool code, the sky eraser without one) saves it on exit and closes the editor.
     */
    private fun openLandscape(uri: Uri) {
        val info = LandscapeInfoCollection.getOrNull(uri.toString())
        if (info == null || !info.hasManifest) {
            viewModel.showEmptyState()
            return
        }
        // the steps edit the manifest in place: a copy, unsealed
        val photoData = PhotoData(info.copy())
        photoData.photoUri = uri
        viewModel.photoData = photoData
        viewModel.setCurrentTool(SkyResolver.findById(params.getString("mode") ?: EditorTool.SKY_EDITOR.code))
    }

    /** "Open any": a photo picked in the gallery is the result, for the caller to open it as a new photo. */
    private fun pickPhoto() {
        val pick = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
        startActivityForResult(pick, REQUEST_PICK_PHOTO)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_PICK_PHOTO) return
        val uri = data?.data
        if (resultCode == Activity.RESULT_OK && uri != null) {
            setResult(Activity.RESULT_OK, Intent().setData(uri))
        } else {
            setResult(Activity.RESULT_CANCELED)
        }
        finish()
    }

    override fun onDestroy() {
        viewModel.screenFlow.remove(flowListener)
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBundle(STATE_PARAMS, params)
        viewModel.saveInstanceState(outState, isChangingConfigurations)
    }

    fun getProgressView(): ProgressView = findViewById(R.id.main_progress)!!

    /** The editor step shown now, null before the first. */
    fun getTopFragment(): Fragment? = supportFragmentManager.findFragmentById(R.id.sky_eraser_fragment_container)

    private fun toolOf(fragment: Fragment?): EditorTool? = when (fragment) {
        is RotateFragment -> EditorTool.ROTATE
        is EraserChoiceFragment -> EditorTool.ERASER_CHOICE
        is EditorFragment -> EditorTool.SKY_EDITOR
        is HorizonLevelFragment -> EditorTool.HORIZON_LEVEL
        is BlurFragment -> EditorTool.OUTLINE
        is CropFragment -> EditorTool.CROP
        else -> null
    }

    /**
     * Shows the step of [tool] (null: there is nothing to edit, the editor closes). The first step
     * stays at the bottom; each later one goes on the back stack, the first of them named so that
     * the steps can be cleared back to the first.
     */
    private fun showTool(tool: EditorTool?) {
        if (isFinishing) return
        if (tool == null) {
            finishEditor()
            return
        }
        // The flow also records the step shown now (a step leaving sets its predecessor back).
        if (toolOf(getTopFragment()) == tool) return
        val fm = supportFragmentManager
        val stacked = getTopFragment() != null
        val first = fm.backStackEntryCount == 0
        // a saved landscape is saved back, and the editor closed, when its step is done
        val edit = intent.action == ACTION_OPEN_LANDSCAPE
        when (tool) {
            EditorTool.ROTATE -> PreviewFragmentNavigator.showWarpPreview(fm, first, stacked, edit, edit)
            EditorTool.ERASER_CHOICE -> PreviewFragmentNavigator.showPlainFragment(fm, stacked)
            EditorTool.SKY_EDITOR -> PreviewFragmentNavigator.showSimpleFragment(fm, stacked, first, edit)
            EditorTool.HORIZON_LEVEL -> PreviewFragmentNavigator.showHorizonLevelPreview(fm, edit)
            EditorTool.OUTLINE -> PreviewFragmentNavigator.showBlurPreview(fm, first, stacked, edit, edit)
            EditorTool.CROP -> PreviewFragmentNavigator.showCropPreview(fm, first, stacked, edit, edit)
            EditorTool.PROPERTIES -> PreviewFragmentNavigator.showProperties(fm, stacked, viewModel.photoData?.landscapeInfo?.id)
        }
    }

    override fun onBackPressed() {
        val step = getTopFragment() as? BasePhotoFragment
        if (step != null && step.handleBack()) return
        goBack()
    }

    /** The step is left: the previous one shows again, or the editor closes after the first. */
    private fun goBack() {
        toolOf(getTopFragment())?.let { viewModel.onLeaveScreen(it) }
        val fm = supportFragmentManager
        // the horizon level goes on the back stack even as a saved landscape's first step, with no step under it
        if (fm.backStackEntryCount > 0 && fm.popBackStackImmediate() && getTopFragment() != null) return
        finishEditor()
    }

    /** Closes the editor; once a landscape was saved, the result names it. */
    private fun finishEditor() {
        if (isFinishing) return
        val info = viewModel.photoData?.landscapeInfo
        if (getBoolean(EditorConstants.PARAM_LANDSCAPE_UPDATED, false) && info != null) {
            val path = info.getLocalPath()
            // a saved landscape keeps its id; a new one has the id the author landscapes' repository gives its file
            val id = when {
                path == null || intent.action == ACTION_OPEN_LANDSCAPE -> info.id
                else -> LandscapeInfo.buildLandscapeIdForLocalAbsolutePath(path)
            }
            val data = Intent()
            data.data = Uri.parse(id)
            data.putExtra(EditorConstants.PARAM_LANDSCAPE_UPDATED, true)
            data.putExtra(EditorConstants.PARAM_NEW_LANDSCAPE, getBoolean(EditorConstants.PARAM_NEW_LANDSCAPE, false))
            setResult(Activity.RESULT_OK, data)
        } else {
            setResult(Activity.RESULT_CANCELED)
        }
        finish()
    }

    // The steps' data holder: the photo being edited, loaded when a step asks for it.

    override fun getSettings(): PhotoData? = viewModel.photoData

    /** [widgetId] is the steps' forceReload; an unreadable photo closes the editor. */
    override fun configure(widgetId: Int, firstTime: Boolean, resultCallback: WidgetConfigCallbacks.ResultCallback) {
        val photoData = viewModel.photoData ?: return
        if (widgetId == 0 && photoData.photo != null && !photoData.isInvalid()) {
            resultCallback.onResult(photoData)
            return
        }
        viewModel.onPhotoLoaded = { data ->
            if (data?.photo == null) viewModel.showEmptyState() else resultCallback.onResult(data)
        }
        if (!viewModel.hasPhotoLoadTask) {
            viewModel.startPhotoLoad(PHOTO_QUALITY, false)
        }
    }

    override fun getBoolean(key: String, def: Boolean): Boolean = params.getBoolean(key, def)

    override fun setBoolean(key: String, def: Boolean) {
        params.putBoolean(key, def)
    }

    companion object {
        const val ACTION_OPEN_NEW_PHOTO = "yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO"

        /** LandscapeIntents.createOpenIntent's action (without the ".activity" of the new photo's). */
        const val ACTION_OPEN_LANDSCAPE = "yo.skyeraser.ACTION_OPEN_LANDSCAPE"
        const val ACTION_OPEN_ANY = "action_open_any"
        private const val REQUEST_PICK_PHOTO = 1
        private const val STATE_PARAMS = "sky_eraser_activity_params"

        /** The longer side that the photo is shrunk to for editing (a guess: the photo landscapes' largest texture). */
        private const val PHOTO_QUALITY = 2048
    }
}
