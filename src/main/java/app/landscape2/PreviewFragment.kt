/*
 * Runs a photo-editing screen that lays a live GL landscape over a still preview in one of four
 * modes: a swipe-driven preview of weather over time, a draggable horizon level, pan and crop, or
 * sky-edge blur. Setup happens in stages. View creation builds the GL view and a task group of
 * placeholder tasks. Surface creation creates a location. initMomentModel adds a texture load and
 * completes the photo task. onGlPreloadFinish then builds the landscape container. Photo data
 * arrives through onPhotoDataLoaded, which composes photo and mask into a preview bitmap for
 * onPreviewReady. Horizon edits go from the preview view into a manifest copy and on to the render
 * thread, and the viewDestroyed flag keeps late callbacks from running after onDestroyView.
 */
package app.landscape2

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import app.common.DebugFlags
import app.common.Log2
import app.diagnostics.Analytics2
import app.host.YoHost
import app.photo.HorizonLevelFromMaskLoader
import app.registry.LandscapeRegistry
import app.sound.TimeFormat
import blur.BlurProcessor
import app.common.AppContext
import app.state.Devices
import editor.EditorTool as EditTool
import app.landscape.stage.LandscapeStage as EngineHost
import app.locale.Localizer
import app.editor.ImageTransform
import gl.GlSurfaceView as GlView
import app.log.Logger
import observable.LandscapeContext as RenderContext
import photo.PhotoData
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.NoopTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup
import rs.lib.mp.thread.AbstractThreadController as AbstractGLThreadController
import app.task.SoundManager
import splash.SplashScreen
import ui.InsetsUtils
import views.ViewUtils
import yo.app.R
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeContainer
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel
import yo.skyeraser.ui.view.PreviewPhotoView

abstract class PreviewFragment protected constructor(tag: String) : BasePhotoFragment(tag), PreviewPhotoView.HorizonLevelListener {

    /**
     * Mask blur settings read from the manifest in onPhotoDataLoaded and passed to
     * BlurProcessor.blur by composePreview.
     */
    class BlurParams(
        var radius: Float,
        var scale: Float
    )

    /**
     * Chooses layout, buttons, menu, title and gesture handling throughout. It must be set before
     * onViewCreated, because initViews reads it at once.
     */
    var mode: Mode = Mode.MODE_PREVIEW
    private var previewBitmap: Bitmap? = null
    private var gestureDetector: GestureDetector? = null
    internal lateinit var previewView: PreviewPhotoView
    /**
     * Preview pixels per hour of the day, set to bitmap width / 24. For example, a 1200 px wide
     * bitmap gives 50 px per hour. onScroll divides finger travel by this value, so it must be
     * non-zero before scrolling counts.
     */
    private var scrollScale = 0f
    /**
     * Time offset in hours. It starts at -1; once onScroll has run it is always in [0, 24).
     */
    internal var horizonOffset = -1f

    private var cropController: PanAndCropController? = null
    private var initTasks: TaskGroup? = null
    private var bitmapLoadTask: NoopTask? = null
    /**
     * Set at the end of initLandscape and cleared in onDestroyView. Gestures, progress hiding and
     * resize-listener removal all wait on it.
     */
    private var landscapeReady: Boolean = false

    /**
     * Set in onDestroyView and cleared in onCreateView. Listeners that fire later on other threads
     * check it and return early.
     */
    private var viewDestroyed: Boolean = false

    internal fun isViewDestroyed(): Boolean = viewDestroyed

    internal fun callUpdateSkyHorizon() = updateSkyHorizon()
    private var container: View? = null
    private var stageLoaded: Boolean = false

    private var blurProcessor: BlurProcessor? = null
    private var blurParams: BlurParams? = null
    private var photoLoadTask: NoopTask? = null
    private var menuResId: Int = 0
    private var horizonLevelTask: Task? = null
    private lateinit var splashView: View
    private var exitRequested: Boolean = false
    /**
     * True while the horizon level is being estimated from the mask. onGlPreloadFinish then leaves
     * the progress view up, and the loader's finish callback hides it instead.
     */
    private var horizonLevelPending: Boolean = false
    /**
     * Set only by acceptAndFinish. In crop mode, onEditingDone uses it to choose finishEditing
     * over cancelEditing.
     */
    private var accepted: Boolean = false
    private var cropButton: Button? = null

    /**
     * Reused two-float buffer for mapping the horizon point from photo to view coordinates in
     * getHorizonLevelY, so no array is allocated per call.
     */
    private val mappedPoints = FloatArray(2)
    private val windowLocation = IntArray(2)
    /**
     * Keeps the horizon guide placed when the preview view is laid out again. onPhotoDataLoaded
     * registers it only in horizon-level mode.
     */
    private val layoutChangeListener = { v: View, l: Int, t: Int, r: Int, b: Int, il: Int, it: Int, ir: Int, ib: Int ->
        if (mode == Mode.MODE_HORIZON_LEVEL) {
            positionGuideSection()
        }
    }
    /**
     * Runs when the GL surface exists. It creates the location for this screen and posts the
     * location-selection step to the main thread.
     */
    private val surfaceCreatedListener = object: EventListener<Event> {
        override fun onEvent(e: Event) {
            Logger.info(tag, "onEvent: onSurfaceCreated")
            // The surface can appear after the view is gone; building a location then would leak
            // objects nobody disposes.
            if (viewDestroyed) return

            location = Location(locationManager, "skyEraserPreview")
            AppContext.instance.mainThread.post(LocationSelectAction(this@PreviewFragment))
        }
    }

    /**
     * Called when the whole init task group is done, meaning the bitmap, the photo placeholder and
     * any texture load task added before completion. It then queues a refresh on the render
     * thread.
     */
    private val finishListener = object : Task.Callback {
        override fun onFinish(event: TaskEvent) {
            if (viewDestroyed) return
            glView.renderer.threadController.runOnRenderThread(RefreshAction(this@PreviewFragment))
        }
    }

    /**
     * SplashScreen.hide is called only while the splash is still visible, so repeated calls from
     * several completion paths are harmless.
     */
    private fun hideSplash() {
        if (!ViewUtils.isVisible(splashView)) return
        SplashScreen.hide(splashView)
    }

    /**
     * Builds the GL view and the init task group, and wires touch, insets and margins for the
     * current mode. In crop mode the content is inset by 5 mm on each side. The bottom margin also
     * leaves room for the button height plus two content margins.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun initViews(rootView: View) {
        stageLoaded = false
        splashView = rootView.findViewById(R.id.splash)
        Logger.info(tag, "init: mode=" + mode)
        val applicationContext = requireContext().applicationContext
        val tasks = TaskGroup()
        glView = GlView(applicationContext)
        glView.events.add(surfaceCreatedListener)
        val group = rootView.findViewById<View>(R.id.main_content) as ViewGroup
        if (mode == Mode.MODE_CROP) {
            // applyDimension turns millimetres into pixels for this display's density.
            val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 5f, rootView.context.resources.displayMetrics).toInt()
            val params = group.layoutParams as FrameLayout.LayoutParams
            params.leftMargin = margin
            params.rightMargin = margin
            params.topMargin = margin
            params.bottomMargin = resources.getDimensionPixelSize(R.dimen.blue_button_heght) + resources.getDimensionPixelSize(R.dimen.base_content_margin) * 2
            group.layoutParams = params
        }
        group.addView(glView)
        val noopTask = NoopTask()
        tasks.add(noopTask)
        this.photoLoadTask = noopTask
        container = rootView.findViewById(R.id.container)
        previewView = rootView.findViewById<View>(R.id.preview_view) as PreviewPhotoView

        // The inset listener exists only on API 29+. It passes system insets to the preview view
        // and then consumes them, so children do not apply them a second time.
        if (Build.VERSION.SDK_INT >= 29) {
            container?.setOnApplyWindowInsetsListener { _, insets ->
                this.previewView.setInsets(InsetsUtils.getInsets(insets))
                InsetsUtils.consumeInsets(insets)
            }
        }

        // The bitmap placeholder is started at once. It stays unfinished until onPreviewReady
        // marks it done, which holds back the group's finish callback.
        val loadTask = NoopTask().also {
            bitmapLoadTask = it
            it.name = "bitmapLoadTask"
            tasks.add(it)
        }
        // Both placeholders must be in the group before tasks.start() below. Later tasks reach it
        // through initTasks.
        loadTask.start()

        // A bitmap handed in through setPreviewBitmap before the view existed is shown now.
        if (mode == Mode.MODE_PREVIEW) {
            previewBitmap?.let {
                onPreviewReady(it)
            }
        }

        // Swipe scrubbing is wired only in preview and blur modes. Other modes get no gesture
        // detector, and touchListener is not set for them.
        if (mode == Mode.MODE_PREVIEW || mode == Mode.MODE_BLUR) {
            gestureDetector = GestureDetector(applicationContext, gestureListener)
            container?.setOnTouchListener(touchListener)

            // The card keeps its side and top margins but gets no bottom margin
            val cardView = rootView.findViewById<View>(R.id.card_view) as ViewGroup
            val layoutParams = cardView.layoutParams
            if (layoutParams is ViewGroup.MarginLayoutParams) {
                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, 0)
                cardView.layoutParams = layoutParams
            }
        }

        // Stored so initMomentModel can add the texture load task to the same group later.
        this.initTasks = tasks
        tasks.onFinishCallback = finishListener
        // updateHorizonButtons does anything only in horizon-level mode. Here it picks the button
        // and menu before any photo is loaded.
        tasks.start()
        updateHorizonButtons()

    }


    /**
     * Sizes the GL view to match where the photo is drawn. By default the GL view fills the root.
     * When the mapped photo is narrower than the preview view, the GL view is shrunk to the photo
     * size and centred horizontally. For example, a 1080 px view and an 800 px photo rect give
     * translationX (1080 - 800) / 2 = 140. The view is skipped until it has been laid out and has
     * a photo.
     */
    private fun fitGlViewToPreview() {
        if (previewView.width == 0) return
        val photo = previewView.getPhoto() ?: return
        val rect = RectF(0f, 0f, photo.width.toFloat(), photo.height.toFloat())
        previewView.getPhotoToView().mapRect(rect)
        val layoutParams = glView.layoutParams
        val rootView = view ?: return
        val mainContent = rootView.findViewById<View>(R.id.main_content) as ViewGroup
        mainContent.setBackgroundColor(0xff000000.toInt())
        // Starts from full-root size and zero translation, so a previous narrow fit does not
        // persist when the photo now fills the width.
        layoutParams.height = rootView.height
        layoutParams.width = rootView.width
        glView.translationY = 0f
        glView.translationX = 0f
        val previewLayoutParams = previewView.layoutParams
        if (previewLayoutParams is ViewGroup.MarginLayoutParams && layoutParams is ViewGroup.MarginLayoutParams) {
            layoutParams.leftMargin = previewLayoutParams.leftMargin
            layoutParams.rightMargin = previewLayoutParams.rightMargin
        }
        if (rect.width() < previewView.width) {
            layoutParams.height = rect.height().toInt()
            layoutParams.width = rect.width().toInt()
            glView.translationX = (previewView.width - rect.width().toInt()) / 2f
            glView.translationY = 0f
        }
        glView.layoutParams = layoutParams

        // In horizon mode the new geometry moves the thumb, the guide and the allowed drag range,
        // so all three are recomputed.
        if (mode == Mode.MODE_HORIZON_LEVEL) {
            updateSkyHorizon()
            positionGuideSection()
            updateHorizonThreshold()
        }
    }

    /**
     * Matches the landscape container to the stage size. A zero-width stage is ignored, and
     * resizeListener calls this again once the stage is sized.
     */
    private fun updateBounds() {
        val stage = glView.renderer.stage
        if (stage.width != 0) {
            landscapeNest.setBounds(0f, 0f, stage.width.toFloat(), stage.height.toFloat())
        }
    }

    /**
     * Without a gesture detector the touch is not consumed.
     */
    private val touchListener = View.OnTouchListener { _, event ->
        gestureDetector?.onTouchEvent(event) ?: false
    }

    private val resizeListener = { it: Any ->
        updateBounds()
    }

    /**
     * Pushes the current horizon y, in GL view pixels, into the landscape. getHorizonLevelY
     * returns -1 for crop and blur, so those modes stop at the negative check. The manifest change
     * must happen on the render thread, so off that thread it is posted there instead of run
     * directly.
     */
    private fun updateHorizonLevel() {
        val levelY = getHorizonLevelY()
        // Converts from preview coordinates to GL view coordinates by removing the GL view's
        // vertical shift.
        val horizonY = levelY - glView.translationY.toInt()
        if (horizonY < 0) return
        val landscape = landscapeNest.landscape
        if (!landscapeNest.threadController.isOwnerThread()) {
            landscapeNest.threadController.runOnRenderThread { setLandscapeHorizonLevel(landscape, horizonY) }
        } else {
            setLandscapeHorizonLevel(landscape, horizonY)
        }
    }

    /**
     * Estimates a horizon level from the photo mask in the background while the progress view is
     * shown. Only one loader may run at a time; the check throws if one is still pending.
     */
    private fun loadHorizonLevel() {
        Logger.debug(tag, "loadHorizonLevel:")
        check(horizonLevelTask == null)
        showProgressView()
        val data = skyEraserDataHolder.photoData
        val loader = HorizonLevelFromMaskLoader(data)
        // On finish, the default view's level is re-read, scaled from photo units to preview units
        // by dividing by photoData.scale, and pushed to the landscape. Progress and splash are
        // hidden only if the landscape is already built; otherwise onGlPreloadFinish does it.
        loader.onFinishSignal.add {
            Logger.debug(tag, "onHorizonLevelLoaded:")
            horizonLevelTask = null
            val defaultView = landscapeInfo.manifest.defaultView
            previewView.setHorizonLevel(defaultView.horizonLevel.toFloat() / photoData.scale)
            updateSkyHorizon()
            horizonLevelPending = false
            if (landscapeReady) {
                hideProgress()
                hideSplash()
            }
        }
        horizonLevelTask = loader
        loader.start()
    }

    /**
     * Horizontal swipes scrub the time of day: one bitmap width equals 24 hours.
     */
    private val gestureListener: GestureDetector.OnGestureListener = object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // Consumes gestures but ignores them until the landscape exists, because the
            // colour-filter action needs landscapeNest.
            if (!landscapeReady) return true
            hideToast()
            // Dragging left gives positive distanceX, which moves time back. For example, with
            // scrollScale 50, distanceX 100 gives delta -2 hours.
            val delta = -distanceX / scrollScale
            val offset = horizonOffset + delta
            val hours = 24f
            // Wraps into [0, 24) even for negative sums. For example, an offset of -1 becomes ((-1
            // % 24) + 24) % 24 = 23.
            horizonOffset = ((offset % hours) + hours) % hours
            landscapeNest.threadController.runOnRenderThread(ColorFilterAction(this@PreviewFragment))
            return true
        }

        // Returning true on down is what lets GestureDetector go on to report scrolls for this
        // touch stream.
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }
    }

    private lateinit var momentModel: MomentModel
    internal lateinit var location: Location
    /**
     * Read on each access from the shared host model, not cached here.
     */
    private val locationManager: LocationManager
        get() = YoHost.instance.model.locationManager

    /**
     * Creates the moment model for the current location. It must run after the location is set,
     * since the model is built from it. It then adds the landscape texture load to the init group
     * and finally completes the photo placeholder on the main thread. The group can finish only
     * after that.
     */
    internal fun initMomentModel() {
        momentModel = MomentModel(location, "Preview moment model")
        // Horizon-level mode moves the moment to the day's sunrise. The local time is the time
        // zone offset in milliseconds plus the sunrise time.
        if (mode == Mode.MODE_HORIZON_LEVEL) {
            val sunriseTime = momentModel.day.sunRiseSetTime.toMillis()
            val localTime = TimeFormat.toMillis(TimeFormat.getOffset(momentModel.moment.timeZone)) + sunriseTime
            momentModel.moment.localTime = localTime
            momentModel.moment.update()
        }
        // Added before photoLoadTask.done() is posted, so the group also waits for textures.
        val loadTask = EngineHost.instance.landscapeTextures.createLoadTask()
        initTasks?.add(loadTask)
        AppContext.instance.mainThread.post { photoLoadTask?.done() }
    }

    /**
     * Stores crop orientation first, so isLandscapeUpdated and the saved result see the final
     * crop. It then marks the edit accepted before loading.
     */
    private fun acceptAndFinish() {
        cropController?.storeOrientationParams()
        if (isLandscapeUpdated()) {
            onEditCancelled()
        }
        accepted = true
        loadWithPermission(false)
    }

    /**
     * Moves to the next editing tool for the current mode. Crop first stores its orientation.
     * Preview mode has no next tool and does nothing.
     */
    private fun forwardToNext() {
        if (isLandscapeUpdated()) {
            onEditCancelled()
        }
        when (mode) {
            Mode.MODE_HORIZON_LEVEL -> viewModel.setTool(EditTool.HORIZON_LEVEL)
            Mode.MODE_CROP -> {
                cropController?.storeOrientationParams()
                viewModel.setTool(EditTool.CROP)
            }
            Mode.MODE_BLUR -> viewModel.setTool(EditTool.OUTLINE)
            Mode.MODE_PREVIEW -> {}
        }
    }

    /**
     * Writes the preview's horizon level into a copy of the manifest. The level is scaled to photo
     * units and truncated; for example, 300.7 at scale 2 becomes 601. The copy replaces the
     * manifest, and it is applied only when persist is true.
     */
    private fun saveHorizonLevel(persist: Boolean) {
        if (photoData == null) return
        val data = photoData
        val manifest = landscapeInfo.manifest.copy()
        // When debug checks are on, a copy whose text differs from its source throws before
        // anything is written.
        if (DebugFlags.manifestCheckEnabled && landscapeInfo.manifest.toString() != manifest.toString()) {
            throw IllegalStateException("manifests mismatch")
        }
        val defaultView = manifest.defaultView
        defaultView.horizonLevel = (previewView.getHorizonLevel() * data.scale).toInt().toFloat()
        landscapeInfo.setManifest(manifest)
        if (persist) {
            landscapeInfo.apply()
        }
    }

    /**
     * Decides whether the horizon button fits beside the photo instead of below it. Only portrait
     * photos (height > width) can qualify. The photo is scaled to the content height, and the
     * leftover width must hold the button plus two margins. For example, with a 1200×2000 section
     * and a 1000×1500 photo the photo width is 800 px, which leaves 1200 px.
     */
    private fun hasRoomForButton(): Boolean {
        val photo = this.previewView.getPhoto() ?: return false
        if (photo.height <= photo.width) return false
        val rootView = view ?: return false
        val contentSection = rootView.findViewById<View>(R.id.content_section) ?: return false
        val button = contentSection.findViewById<View>(R.id.button) ?: return false
        // measure(0, 0) uses UNSPECIFIED specs, so measuredWidth is the button's natural width.
        button.measure(0, 0)
        val measuredWidth = button.measuredWidth
        val margins = resources.getDimensionPixelSize(R.dimen.base_content_margin) * 2
        val photoWidth = (contentSection.height.toFloat() / photo.height * photo.width).toInt()
        return contentSection.width - photoWidth >= measuredWidth + margins
    }

    private lateinit var landscapeContext: RenderContext
    internal lateinit var landscapeNest: LandscapeContainer
    private lateinit var glView: GlView

    /**
     * Builds the render context and landscape container once GL preloading is done, adds the
     * container to the stage and keeps its bounds in step with stage resizes. It needs momentModel
     * from initMomentModel. landscapeReady is set last, so gestures and progress hiding wait until
     * everything exists.
     */
    private fun initLandscape() {
        val stage = checkNotNull(glView.renderer.stage)
        val renderer = glView.renderer
        val model = momentModel
        landscapeContext = LandscapeRegistry(
            renderer,
            model,
            SoundManager(requireContext(), "sound")
        )
        landscapeNest = LandscapeContainer(landscapeContext)
        Log2.log("PreviewFragment, landscapeNest=" + landscapeNest)
        stage.addChild(landscapeNest)
        updateBounds()
        // Removed in onDestroyView only when landscapeReady is true, which holds from the end of
        // this method.
        stage.onResize.add(resizeListener)

        stageLoaded = true

        if (mode == Mode.MODE_PREVIEW) {
            showSwipeHint()
        }
        // Applies any horizon level chosen before the stage existed, since updateSkyHorizon
        // skipped it while stageLoaded was false.
        updateHorizonLevel()
        landscapeReady = true
    }


    /**
     * In blur mode, picks either the bottom button (editable on a tablet) or the right-hand button
     * inside the blur panel. The other is hidden. The chosen button reads Next when the photo has
     * sky and Accept otherwise.
     */
    private fun updateBlurButtons() {
        val useBottomButton = isEditable && Devices.deviceInfo.isTablet
        val rootView = view ?: return
        val blurContainer = rootView.findViewById<View>(R.id.blur_container)

        val bottomButton = rootView.findViewById<View>(R.id.bottom_container).findViewById<View>(R.id.button)
        var button = blurContainer.findViewById<Button>(R.id.right_button)
        ViewUtils.setVisible(bottomButton, useBottomButton)
        ViewUtils.setVisible(button, !useBottomButton)
        if (useBottomButton) {
            button = bottomButton as Button
        }
        button.text = if (photoData.hasSky()) Localizer.localize("Next") else Localizer.translate("Accept")
        button.setOnClickListener(View.OnClickListener { onDoneClick() })
    }

    /**
     * Horizon-level mode only. It hides both candidate buttons and then shows one: the button
     * beside the preview only on a landscape-oriented tablet with room, otherwise the bottom one.
     * The label and options menu follow the same sky rule as onDoneClick.
     */
    private fun updateHorizonButtons() {
        if (mode == Mode.MODE_HORIZON_LEVEL) {
            val orientation = resources.configuration.orientation
            val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE
            val rootView = this.requireView()
            var button = rootView.findViewById<View>(R.id.preview_container).findViewById<Button>(R.id.button)
            ViewUtils.setVisible(button, false)
            val bottomButton = rootView.findViewById<View>(R.id.bottom_container).findViewById<Button>(R.id.button)
            ViewUtils.setVisible(bottomButton, false)
            if (!isLandscape || !Devices.deviceInfo.isTablet || !hasRoomForButton()) {
                button = bottomButton
            }
            ViewUtils.setVisible(button, true)
            button.setOnClickListener {
                if (photoData == null) return@setOnClickListener
                onDoneClick()
            }
            val info = checkNotNull(photoData.landscapeInfo)
            val defaultView = info.manifest.defaultView
            // Without sky, or when the view does not want sky, there is no next step, so the
            // action is Accept; otherwise it is Next.
            if (!(photoData.hasSky() && defaultView.wantSky)) {
                button.text = Localizer.translate("Accept")
                menuResId = R.menu.sky_eraser_accept
            } else {
                button.text = Localizer.localize("Next")
                menuResId = R.menu.sky_eraser_forward
            }
        }
    }

    /**
     * Places the guide hint above the bottom container, with one content margin between them. If
     * the bottom button is hidden, the guide sits above the bottom of the content section instead.
     * If the lower edge of the thumb would reach the guide, the guide moves up to sit one margin
     * above the thumb.
     */
    private fun positionGuideSection() {
        val rootView = requireView()
        val bottomContainer = rootView.findViewById<View>(R.id.bottom_container) ?: return
        bottomContainer.getLocationInWindow(windowLocation)
        val bottomButton = bottomContainer.findViewById<View>(R.id.button)
        findGuideSection().measure(0, 0)
        val measuredHeight = findGuideSection().measuredHeight
        val dimensionPixelSize = resources.getDimensionPixelSize(R.dimen.base_content_margin)
        val guideSection = findGuideSection()
        val containerTop = bottomContainer.top.toFloat()
        val margin = dimensionPixelSize.toFloat()
        val guideHeight = measuredHeight.toFloat()
        // For example, a container top of 1800, a margin of 32 and a guide height of 100 give
        // translationY 1668.
        guideSection.translationY = containerTop - margin - guideHeight
        if (!ViewUtils.isVisible(bottomButton)) {
            val contentSection = rootView.findViewById<View>(R.id.content_section)
            findGuideSection().translationY = contentSection.height - margin - guideHeight
        }
        val thumbVerticalPosition = previewView.thumbVerticalPosition
        if (thumbVerticalPosition + previewView.thumbSize / 2 >= findGuideSection().translationY) {
            val section = findGuideSection()
            val thumbPosition = previewView.thumbVerticalPosition
            section.translationY = thumbPosition - previewView.thumbSize / 2 - margin - guideHeight
        }
    }

    /**
     * Sets the drag limit for the horizon thumb to one content margin below the photo's top edge
     * in view coordinates.
     */
    private fun updateHorizonThreshold() {
        val dimensionPixelSize = resources.getDimensionPixelSize(R.dimen.base_content_margin)
        val photoRect = previewView.getPhotoRect()
        previewView.setMaxHorizonThreshold(photoRect.top.toInt() + dimensionPixelSize)
    }

    /**
     * Landscape changes are skipped until initLandscape has run. initLandscape then applies the
     * current level itself.
     */
    private fun updateSkyHorizon() {
        if (stageLoaded) {
            updateHorizonLevel()
        } else {
            Logger.info(tag, "updateSkyHorizon: stage NOT loaded yet")
        }
    }

    /**
     * Writes the level into a copy of the landscape's manifest, applies it and redraws. It must
     * run on the landscape thread owner, which updateHorizonLevel ensures. Without landscape info
     * it only invalidates.
     */
    private fun setLandscapeHorizonLevel(landscape: Landscape, level: Int) {
        val info = landscape.info
        if (info != null) {
            val manifest = info.manifest.copy()
            val defaultView = manifest.defaultView
            defaultView.horizonLevel = level.toFloat()
            info.manifest = manifest
            info.apply()
        }
        landscape.invalidate()
    }


    /**
     * Horizon-level and blur modes use guide_section; preview and crop use preview_guide_section.
     */
    private fun findGuideSection(): ViewGroup {
        val rootView = this.requireView()
        return when (mode) {
            Mode.MODE_HORIZON_LEVEL -> rootView.findViewById<View>(R.id.guide_section) as ViewGroup
            Mode.MODE_PREVIEW -> rootView.findViewById<View>(R.id.preview_guide_section) as ViewGroup
            Mode.MODE_CROP -> rootView.findViewById<View>(R.id.preview_guide_section) as ViewGroup
            else -> rootView.findViewById<View>(R.id.guide_section) as ViewGroup
        }
    }

    /**
     * Returns the horizon's y in preview view coordinates. Preview mode maps the horizonLevel
     * argument through the photo-to-view matrix, defaulting to the bitmap height and requiring a
     * bitmap. Horizon mode uses the thumb position. Every other mode returns -1, which
     * updateHorizonLevel treats as nothing to apply.
     */
    private fun getHorizonLevelY(): Int {
        val currentMode = mode
        val y: Float
        if (currentMode == Mode.MODE_PREVIEW) {
            mappedPoints[0] = 0f
            val bundle = requireArguments()
            val bitmap = checkNotNull(previewBitmap)
            mappedPoints[1] = bundle.getInt("horizonLevel",
                    bitmap.height).toFloat()
            previewView.getPhotoToView().mapPoints(mappedPoints)
            y = mappedPoints[1]
        } else {
            if (currentMode != Mode.MODE_HORIZON_LEVEL) {
                return -1
            }
            y = previewView.thumbVerticalPosition
        }
        return y.toInt()
    }

    /**
     * Called when GL preloading ends. It builds the landscape, then, once the main thread is
     * ready, hides progress and either shows the empty state or hides the splash. In preview and
     * crop this always happens. In the other modes it needs a preview bitmap and no horizon-level
     * estimate still running; otherwise onPreviewReady or the loader hides progress later.
     */
    internal fun onGlPreloadFinish() {
        Logger.info(tag, "glOnPreloadFinish")
        initLandscape()
        val currentMode = mode
        if (currentMode == Mode.MODE_PREVIEW || currentMode == Mode.MODE_CROP) {
            AppContext.instance.mainThread.postWhenReady {
                hideProgress()
                if (previewBitmap == null && mode != Mode.MODE_CROP) {
                    if (isDetached) return@postWhenReady
                    viewModel.showEmptyState()
                }
                else {
                    hideSplash()
                }
            }
        } else if (previewBitmap != null && !horizonLevelPending) {
            // A missing bitmap here, outside crop, means there is nothing to preview. The detached
            // check keeps the view model from being used after the fragment has left.
            AppContext.instance.mainThread.postWhenReady {
                hideProgress()
                if (previewBitmap == null && mode != Mode.MODE_CROP) {
                    if (isDetached) return@postWhenReady
                    viewModel.showEmptyState()
                }
                else {
                    hideSplash()
                }
            }
        }
    }

    /**
     * In crop mode the done button always accepts. In other modes it accepts when there is no sky
     * or sky is not wanted, and otherwise goes to the next tool. Nothing happens until photo data
     * exists.
     */
    private fun onDoneClick() {
        val data = photoData ?: return
        if (mode == Mode.MODE_CROP) {
            acceptAndFinish()
            return
        }
        val info = checkNotNull(data.landscapeInfo)
        val defaultView = info.manifest.defaultView
        if (!(data.hasSky() && defaultView.wantSky)) {
            acceptAndFinish()
        } else {
            forwardToNext()
        }
    }

    override fun getTitle(): String {
        val title = when (mode) {
            Mode.MODE_HORIZON_LEVEL -> Localizer.localize("Horizon Level")
            Mode.MODE_CROP -> Localizer.localize("Pan and Crop")
            Mode.MODE_BLUR -> if (photoData.hasSky()) Localizer.localize("Sky edge") else Localizer.localize("Edit Landscape")
            Mode.MODE_PREVIEW -> Localizer.localize("Preview")
        }
        return title
    }

    /**
     * Back saves only when the base class did not consume it and saving on exit applies. Blur
     * saves if the landscape changed. Crop stores orientation first and then checks for change.
     * For photos without sky, a changed horizon level sets exitRequested, so onEditingDone later
     * cancels editing instead of finishing.
     */
    override fun handleBack(): Boolean {
        if (super.handleBack()) return true
        val data = photoData
        if (mode == Mode.MODE_BLUR && shouldSaveOnExit() && isLandscapeUpdated()) {
            onEditCancelled()
            loadWithPermission(true)
            return true
        }
        if (mode == Mode.MODE_CROP && shouldSaveOnExit()) {
            cropController?.storeOrientationParams()
            if (isLandscapeUpdated()) {
                onEditCancelled()
                loadWithPermission(true)
                return true
            }
        }
        if (data != null && !photoData.hasSky()) {
            if (previewView.isHorizonLevelChanged() && shouldSaveOnExit()) {
                exitRequested = true
                loadWithPermission(true)
                return true
            }
        }
        return false
    }

    /**
     * Crop mode counts only a changed crop orientation as an update, and false when no controller
     * exists; other modes defer to the base class.
     */
    override fun isLandscapeUpdated(): Boolean {
        return if (mode == Mode.MODE_CROP) {
            cropController?.hasOrientationChanged() ?: false
        }
        else {
            super.isLandscapeUpdated()
        }
    }

    /**
     * Installs a new preview bitmap, completes the bitmap placeholder task and, in horizon mode,
     * sets up the horizon level. Button layout waits for the next layout pass and is skipped if
     * the fragment has no activity.
     */
    fun onPreviewReady(bitmap: Bitmap?) {
        Logger.info(tag, "onPreviewReady")
        val oldBitmap = previewBitmap
        // The old bitmap is recycled only after the new one is handed to the view.
        val bitmapToRecycle = if (oldBitmap != null && oldBitmap != bitmap) previewBitmap else null
        ViewUtils.runOnLayout(previewView) {
            if (activity != null) {
                updateHorizonButtons()
            }
        }
        // Each change in preview geometry refits the GL view. onDestroyView clears this callback.
        previewView.setPreviewChanged {
            fitGlViewToPreview()
        }
        if (bitmap != null) {
            previewBitmap = bitmap
            previewView.setPhoto(bitmap)
        }
        previewBitmap?.let {
            scrollScale = it.width / 24.0f
        }
        val task = bitmapLoadTask
        // The guard lets this run more than once without completing the task twice.
        if (task != null && !task.isFinished) {
            task.done()
        }
        bitmapToRecycle?.recycle()
        // Restores the saved level converted to preview units. With no saved level, the thumb
        // starts at half the photo height (for example, 800 for a 1600 px photo) and is marked
        // changed, and a mask-based estimate is started.
        if (mode == Mode.MODE_HORIZON_LEVEL) {
            previewView.setHorizonLevelListener(this)
            val data = photoData
            val defaultView = landscapeInfo.manifest.defaultView
            val horizonLevelSet = defaultView.isHorizonLevelSet
            var level = defaultView.horizonLevel.toFloat() / data.scale
            if (!horizonLevelSet) {
                val photo = checkNotNull(data.photo)
                level = (photo.height / 2).toFloat()
                previewView.setHorizonLevelChanged(true)
            }
            previewView.setHorizonLevel(level)
            if (!horizonLevelSet) {
                horizonLevelPending = true
                loadHorizonLevel()
            }
            // If GL setup finished first, this is the last step, so progress and splash are hidden
            // here.
            if (landscapeReady) {
                hideProgress()
                hideSplash()
            }
        }
    }

    /**
     * Each thumb move updates the manifest copy (persisted only when asked), the GL horizon and
     * the guide position.
     */
    override fun onHorizonLevelChanged(level: Float, persist: Boolean) {
        saveHorizonLevel(persist)
        updateSkyHorizon()
        positionGuideSection()
    }

    /**
     * Chooses between cancelling and finishing the edit in the view model before the base class
     * runs. Crop cancels unless it finishes on exit or was accepted. Other modes cancel only after
     * a back press with a changed horizon on a photo without sky.
     */
    override fun onEditingDone() {
        if (mode == Mode.MODE_CROP) {
            if (!shouldFinishOnExit() && !accepted) {
                // With assertions enabled, reaching this cancel path throws.
                check(!DebugFlags.assertionsEnabled)
                viewModel.cancelEditing()
            } else {
                viewModel.finishEditing()
            }
        } else if (exitRequested) {
            // Set by handleBack for photos without sky.
            viewModel.cancelEditing()
        } else {
            viewModel.finishEditing()
        }
        super.onEditingDone()
    }

    /**
     * Reads the blur settings, then prepares the preview for the current mode. Horizon mode
     * composes photo and mask and wires the guide. Blur sets the button label and menu. A restored
     * preview rebuilds its missing bitmap. Crop hands the composed photo to the crop controller.
     * Afterwards the options menu is rebuilt.
     */
    override fun onPhotoDataLoaded(photoData: PhotoData) {
        super.onPhotoDataLoaded(photoData)
        Logger.info(tag, "onPhotoDataLoaded")
        val info = checkNotNull(photoData.landscapeInfo)
        val maskBlurRadius = info.defaultView.manifest.maskBlurRadius
        val photo = checkNotNull(photoData.photo)
        // A NaN radius means no blur settings, so composePreview uses the raw mask. Otherwise
        // radius = maskBlurRadius * 24 + 1; for example, 0.5 gives 13.
        if (!maskBlurRadius.isNaN()) {
            blurParams = BlurParams(maskBlurRadius * 24f + 1, info.defaultView.manifest.maskBlurScale)
        }
        val currentMode = mode
        val p = photoData.photo
        val m = photoData.mask
        if (currentMode == Mode.MODE_HORIZON_LEVEL) {
            val mask = checkNotNull(photoData.mask)
            onPreviewReady(composePreview(photo, mask, blurParams))
            showHint(findGuideSection(), Localizer.localize("Set horizon level"))
            positionGuideSection()
            updateHorizonThreshold()
            // Removing first keeps repeated photo loads from registering the listener twice.
            previewView.removeOnLayoutChangeListener(layoutChangeListener)
            previewView.addOnLayoutChangeListener(layoutChangeListener)
        } else if (currentMode == Mode.MODE_BLUR) {
            if (photoData.hasSky()) {
                this.cropButton?.setText(Localizer.localize("Next"))
                menuResId = R.menu.sky_eraser_forward
            } else {
                this.cropButton?.setText(Localizer.translate("Accept"))
                menuResId = R.menu.sky_eraser_accept
            }
        } else if (currentMode == Mode.MODE_PREVIEW) {
            // A restored preview has no bitmap passed in, so it is rebuilt from photo and mask
            // with the landscape's default rotation.
            if (isRestored()) {
                if (previewBitmap == null && p != null && m != null) {
                    onPreviewReady(ImageTransform.compose(LandscapeRotationUtils.getDefaultRotation(info), p, m))
                }
            }
        }
        else if (mode == Mode.MODE_CROP) {
            val needsPreview = previewBitmap == null && p != null && m != null
            val wantSky = info.manifest.defaultView.wantSky
            // Crop is set up when sky is not wanted and a photo exists, or when no preview has
            // been built yet. The GL landscape is hidden when sky is not wanted.
            if ((!wantSky && p != null) || needsPreview) {
                glView.visibility = if (wantSky) View.VISIBLE else View.INVISIBLE
                // Scales swipes to the crop container width instead of a bitmap width.
                scrollScale = getCropViewContainer().width / 24.0f
                onPreviewReady(null)
                var cropPhoto: Bitmap? = photoData.photo
                val mask = photoData.mask
                if (mask != null) {
                    cropPhoto = composePreview(photo, mask, blurParams)
                }
                cropController?.let {
                    it.onPhotoLoaded(photoData, cropPhoto)
                    it.skyBackground = true
                    it.acceptMode = true
                }
                cropButton?.text = Localizer.translate("Accept")
                previewView.setInCropMode(true)
            }
        }
        activity?.invalidateOptionsMenu()
        onPhotoLoaded()
    }

    protected open fun onPhotoLoaded() {
    }

    protected open fun onEditCancelled() {
    }

    /**
     * Frees the preview bitmap and the crop controller's resources. Both fields are cleared so
     * later code does not touch recycled objects.
     */
    override fun recycleResources() {
        previewBitmap?.recycle()
        previewBitmap = null
        this.previewView.clearPhoto()
        cropController?.releaseCrop()
        cropController = null
    }

    /**
     * Blurs the mask when params are given and combines it with the photo. Crop uses no rotation;
     * other modes use the landscape's default rotation. The temporary blurred mask is recycled
     * after composing; the caller's mask is not. It requires blurProcessor, which onViewCreated
     * creates.
     */
    protected fun composePreview(photo: Bitmap, mask: Bitmap, params: BlurParams?): Bitmap {
        val processor = checkNotNull(blurProcessor)
        val blurred = params?.let { processor.blur(mask, it.radius, it.scale) }
        val bitmap: Bitmap = blurred?:mask
        val rotation = if (mode == Mode.MODE_CROP) 0 else LandscapeRotationUtils.getDefaultRotation(landscapeInfo)
        val previewBitmap = ImageTransform.compose(rotation, photo, bitmap)
        if (bitmap != mask) {
            bitmap.recycle()
        }
        return previewBitmap
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val view = previewView
        // Buttons are re-chosen after layout, because hasRoomForButton needs the new measured
        // sizes.
        ViewUtils.runOnLayout(view) { this.updateHorizonButtons() }
        if (mode == Mode.MODE_CROP) {
            cropController?.onConfigurationChanged(newConfig)
        } else if (mode == Mode.MODE_BLUR) {
            this.updateBlurButtons()
        }
    }


    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setHasOptionsMenu(true)
    }

    /**
     * Inflates the menu chosen by the horizon or blur setup. Without one, crop uses the
     * controller's menu if it has one, and other modes get the empty menu. menu.clear() first
     * keeps earlier items from piling up across invalidations.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        val menuRes = menuResId
        if (menuRes > 0) {
            inflater.inflate(menuRes, menu)
        } else if (mode == Mode.MODE_CROP) {
            val controller = cropController
            if (controller != null) {
                val controllerMenuRes = controller.menuRes
                if (controllerMenuRes > 0) {
                    inflater.inflate(controllerMenuRes, menu)
                }
            }
        } else {
            inflater.inflate(R.menu.sky_eraser_empty_menu, menu)
        }
    }

    /**
     * Resets viewDestroyed so listeners work again for this new view.
     */
    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View {
        val view = inflater.inflate(R.layout.preview_layout, group, false)
        this.viewDestroyed = false
        return view
    }

    /**
     * Tears down in dependency order. It first stops the horizon loader, dropping its listeners so
     * its callback cannot run, and marks the view destroyed. It then removes the GL view and
     * disposes the render thread, landscape, moment model, location and GL view. Each lateinit is
     * checked first, because setup may have stopped partway.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val task = horizonLevelTask
        if (task != null) {
            task.onFinishSignal.removeAll()
            task.cancel()
            horizonLevelTask = null
        }
        previewView.setPreviewChanged(null)
        viewDestroyed = true
        blurProcessor?.dispose()
        cropController?.detachView()

        if (!::glView.isInitialized) {
            return
        }

        val parent = glView.parent as ViewGroup
        parent.removeView(glView)
        // The thread controller is marked disposed only when the renderer got as far as being
        // ready.
        if (glView.renderer.isReady) {
            val threadController = glView.renderer.threadController
            (threadController as AbstractGLThreadController).disposed = true
        }
        if (::landscapeNest.isInitialized) {
            val nest = landscapeNest
            // The resize listener was added only if initLandscape completed, which landscapeReady
            // records.
            if (landscapeReady) {
                glView.renderer.stage.onResize.remove(resizeListener)
            }
            nest.dispose()
        }
        if (::momentModel.isInitialized) {
            momentModel.dispose()
        }
        if (::location.isInitialized) {
            location.dispose()
        }
        glView.dispose()
        landscapeReady = false
    }

    /**
     * Handles the forward and accept items that the two horizon and blur menus provide. Any other
     * item returns false so other handlers can receive it.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.forward) {
            forwardToNext()
        } else if (item.itemId == R.id.accept) {
            acceptAndFinish()
        }
        else {
            return false
        }
        return true
    }


    /**
     * Asks for insets again on API 29+, so the inset listener from initViews can pass them to the
     * preview.
     */
    override fun onStart() {
        super.onStart()
        if (Build.VERSION.SDK_INT >= 29) {
            previewView.requestApplyInsets()
        }
    }

    /**
     * Leaving horizon mode persists the current level, so a dragged level is saved even without
     * pressing done.
     */
    override fun onStop() {
        if (mode == Mode.MODE_HORIZON_LEVEL && photoData != null) {
            saveHorizonLevel(true)
            val defaultView = landscapeInfo.manifest.defaultView
            Logger.info(tag, "onStop: level=%d", defaultView.horizonLevel.toInt())
        }
        super.onStop()
    }

    /**
     * initViews must come before the mode panels, since they inflate into views it prepares. Crop
     * creates its controller, with rotation disabled, and a done button that waits for photo data.
     * Progress stays up until the landscape and preview are ready.
     */
    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        initViews(view)
        val layoutInflater = layoutInflater
        if (mode == Mode.MODE_BLUR) {
            layoutInflater.inflate(R.layout.blur_configuration_layout, getCropViewContainer(), true)
            this.updateBlurButtons()
        } else if (mode == Mode.MODE_CROP) {
            if (skyEraserActivity.analyticsEnabled) {
                Analytics2.instance.logEvent("dse_crop", null)
            }
            layoutInflater.inflate(R.layout.cut_frame_fragment, getCropViewContainer(), true)
            val controller = PanAndCropController(this)
            controller.setRotationEnabled(false)
            controller.onViewCreated(getCropViewContainer())
            cropController = controller
            cropButton = getCropViewContainer().findViewById(R.id.button)
            cropButton?.setOnClickListener {
                if (photoData == null) return@setOnClickListener
                onDoneClick()
            }
        }
        showProgress()
        blurProcessor = BlurProcessor(activity)
    }

    /**
     * Returns whether the default view wants sky. Before photo data exists it returns true.
     */
    override fun getPhotoRequestType(): Boolean {
        if (photoData != null) {
            val info = checkNotNull(photoData.landscapeInfo)
            return info.manifest.defaultView.wantSky
        }
        return true
    }

    /**
     * Preview mode needs photo data only after a restore, when the bitmap must be rebuilt from it;
     * other modes use the base rule.
     */
    override fun requiresPhotoData(): Boolean {
        return if (mode != Mode.MODE_PREVIEW) super.requiresPhotoData() else isRestored()
    }

    /**
     * Posted to the main thread, since initLandscape may run on the render thread.
     */
    private fun showSwipeHint() {
        AppContext.instance.mainThread.post { showHint(findGuideSection(), Localizer.localize("Swipe the screen to see weather changes over time")) }
    }


    private fun getCropViewContainer(): ViewGroup {
        return this.requireView().findViewById<ViewGroup>(R.id.crop_view_container)
    }

    /**
     * Stores a bitmap for initViews to show. Unlike onPreviewReady, it does not touch the view or
     * recycle the previous bitmap.
     */
    fun setPreviewBitmap(bitmap: Bitmap?) {
        previewBitmap = bitmap
    }

    /**
     * The four screens this fragment can show. when over this enum in getTitle and forwardToNext
     * must cover every value.
     */
    enum class Mode {
        MODE_PREVIEW,
        MODE_HORIZON_LEVEL,
        MODE_CROP,
        MODE_BLUR,
    }


    companion object {

    }

}
