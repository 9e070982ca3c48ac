/*
 * Lets the user choose how the sky is removed from a photo: automatic detection on a server,
 * manual cutting, or skipping the step. It also plays a looping tutorial video on a TextureView
 * sized to fit the preview image. Clicking a variant row or its radio button updates the
 * selection. Next or the forward menu item then calls proceedWithSelectedVariant, which either
 * starts a view-model inference task or switches to manual erasing. A finished task goes through
 * onSkyMaskFinished, where a failure ends in a toast, a skip, or a retry/manual dialog. onStop
 * releases the player and cancels the task, and onDestroy also resets the tool to ROTATE.
 */
package app.landscape2

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children

import java.io.IOException

import rs.lib.mp.task.Task

import app.common.Log2 as DebugLog
import app.state.Devices
import app.diagnostics.Analytics2
import app.diagnostics.CrashReporter
import app.common.Log2 as Exceptions
import app.locale.Localizer
import inference.InferenceTask
import app.log.Logger
import photo.PhotoData
import editor.EditorTool as EditTool
import views.getInflater
import views.setVisible
import views.setVisibleOrInvisible

import yo.app.R
import yo.lib.mp.model.server.ml.InferenceAnalytics
import yo.lib.mp.model.server.ml.InferenceTaskParams

class EraserChoiceFragment:
    BasePhotoFragment("EraserChoiceFragment") {

    private lateinit var toolbar: Toolbar

    /**
     * Set only by runServerSkyDetection and cleared on finish or cancel; tasks started by
     * retrySkyMaskTask are not stored here.
     */
    private var skyMaskTask: Task? = null

    /**
     * Error dialog kept so that onDestroyView can dismiss it.
     */
    private var dialog: AlertDialog? = null

    /**
     * Created once the TextureView surface is available; stays null if the tutorial asset cannot
     * be opened.
     */
    private var mediaPlayer: MediaPlayer? = null

    private lateinit var imageBefore: ImageView

    private lateinit var surfaceView: TextureView

    /**
     * Set true in onStop when a player exists, and false again when the surface becomes available.
     * It is checked before setting the data source, preparing, resizing the surface and starting
     * playback.
     */
    internal var stopped = false

    /**
     * Filled by setupVariantView in insertion order, so index 0 is the automatic variant and index
     * 1 the manual one, provided each row contains a RadioButton.
     */
    private val radioButtons = ArrayList<RadioButton>()

    private val variantViews = ArrayList<View>()

    /**
     * A field rather than view state, so setupVariants can re-click the same row when the view is
     * recreated.
     */
    private var selectedVariant: Int = AUTO_DETECT_INDEX

    override fun getTitle(): String =
        Localizer.get("Sky") + " - " + Localizer.get("New landscape")

    override fun getPhotoRequestType(): Boolean =
        false

    override fun handleBack(): Boolean {
        // While detection runs, a back press cancels it; if a toast was already showing, the press
        // is consumed here and the screen stays.
        if (viewModel.isInferenceRunning()) {
            val isToastShowing = isToastShowing()
            cancelSkyMaskTask()
            InferenceAnalytics.logServerInferenceError("userPressedBack")
            if (isToastShowing) {
                return true
            }
        }
        // Puts the photo back to its saved undo state before the default back handling leaves the
        // screen.
        if (viewModel.photoData?.undoState != null) {
            viewModel.restoreUndoState()
        }
        return super.handleBack()
    }

    override fun onEditingDone() {
        super.onEditingDone()
        viewModel.completeEditing()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rotation can change shouldUseWideLayout, so the images container visibility is
        // recomputed; nothing happens if the view is not created yet.
        val root = view ?: return
        val images = root.findViewById<View?>(R.id.images) ?: return
        images.setVisible(shouldUseWideLayout())
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.sky_eraser_forward, menu)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val root = inflater.inflate(
            R.layout.new_photo_welcome_fragment,
            container,
            false
        ) as ViewGroup
        if (skyEraserActivity.trackEvents) {
            Analytics2.logEvent("dse_erase_choice", emptyMap())
        }
        imageBefore = root.findViewById(R.id.image_before)
        surfaceView = root.findViewById(R.id.surface_view)
        root.findViewById<View>(R.id.images).setVisible(shouldUseWideLayout())
        // Playback waits for this callback because startVideoPlayback reads the view's
        // SurfaceTexture. Returning false from onSurfaceTextureDestroyed tells TextureView not to
        // release the texture itself.
        surfaceView.setSurfaceTextureListener(object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                stopped = false
                startVideoPlayback()
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                return false
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
            }
        })
        // The same underlined text is used for both skip links; in landscape the main link is
        // hidden and the left link is shown instead.
        val skipLabel = Localizer.get("Skip")
        val skipText = SpannableString(skipLabel)
        skipText.setSpan(UnderlineSpan(), 0, skipText.length, 0)
        root.findViewById<TextView>(R.id.link).apply {
            text = skipText
            setOnClickListener {
                skipEraserStep()
            }
            setVisible(isPortrait())
        }
        if (!isPortrait()) {
            root.findViewById<TextView>(R.id.left_link).apply {
                text = skipText
                setOnClickListener {
                    skipEraserStep()
                }
                setVisible(true)
            }
        }
        root.findViewById<TextView>(R.id.label_prompt).apply {
            text = Localizer.get("Make the sky reflect the weather - cut the sky out")
            maxLines = if (isPortrait()) 5 else 1
            val layoutParams = layoutParams
            // -1 is MATCH_PARENT, so in landscape the prompt spans the full width on one line.
            layoutParams.width = if (isPortrait()) {
                resources.getDimensionPixelSize(R.dimen.new_photo_welcome_prompt_text_width)
            } else {
                -1
            }
            setLayoutParams(layoutParams)
        }
        setHasOptionsMenu(true)
        root.findViewById<Button>(R.id.button).apply {
            text = Localizer.get("Next")
            setOnClickListener {
                proceedWithSelectedVariant()
            }
            val layoutParams = layoutParams
            // Full width (-1) only on portrait phones, otherwise wrap content (-2);
            // setupVariantView uses the same rule.
            layoutParams.width = if (isPortrait() && !Devices.isTablet()) -1 else -2
            setLayoutParams(layoutParams)
        }
        toolbar = root.findViewById(R.id.toolbar)
        return root
    }

    override fun onDestroy() {
        // Cancels any running detection before resetting the editor tool to ROTATE.
        cancelSkyMaskTask()
        viewModel.setCurrentTool(EditTool.ROTATE)
        super.onDestroy()
    }

    override fun onDestroyView() {
        dialog?.let {
            it.dismiss()
            dialog = null
        }
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val action = item.itemId
        if (action == R.id.forward) {
            proceedWithSelectedVariant()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStop() {
        if (mediaPlayer != null) {
            // Playback teardown runs only when a player exists; the layout listener is removed so
            // a stopped screen no longer holds it.
            imageBefore.removeOnLayoutChangeListener(this.layoutChangeListener)
            resetPlayer()
            releasePlayer()
            stopped = true
        }
        cancelSkyMaskTask()
        super.onStop()
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // detailsView is looked up through requireView on each access, so it may only be used
        // while the view exists.
        detailsView.text = Localizer.get("Your photo will be sent to YoWindow server to detect the sky.") +
            ' ' + Localizer.get("The photo will NOT be kept on the server.")
        // Runs after the text is set, because the row click inside setupVariants toggles
        // detailsView visibility.
        setupVariants(view)
    }

    private val detailsView: TextView
        get() = requireView().findViewById(R.id.details)

    private fun shouldUseWideLayout(): Boolean {
        return isPortrait() || Devices.isTablet()
    }

    private val layoutChangeListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
    }

    /**
     * Exceptions from release are swallowed so that onStop still reaches cancelSkyMaskTask and
     * super.onStop.
     */
    private fun releasePlayer() {
        try {
            mediaPlayer?.release()
        } catch (_: Exception) {
            // ignored
        }
    }

    private fun resetPlayer() {
        try {
            mediaPlayer?.reset()
        } catch (_: Exception) {
            // ignored
        }
    }

    /**
     * Called from the player's prepared listener, which can fire after onStop; in that case
     * resizing and starting are skipped.
     */
    private fun refreshSurfaceLayout() {
        if (stopped) return
        updateSurfaceLayout()
    }

    /**
     * Sizes the surface to the area the drawable actually fills inside imageBefore under CENTER
     * fit. For example, a 1000x500 drawable in a 400x400 view gives scale min(0.4, 0.8) = 0.4, so
     * the surface becomes 400x200.
     */
    private fun updateSurfaceLayout() {
        val drawable = imageBefore.drawable
        val width = drawable.intrinsicWidth
        val height = drawable.intrinsicHeight

        val sourceRect = RectF()
        val targetRect = RectF()
        // Indexed assignment is RectF.set(left, top, right, bottom), giving rectangles anchored at
        // the origin.
        sourceRect[0f, 0f, width.toFloat()] = height.toFloat()
        targetRect[0f, 0f, imageBefore.width.toFloat()] = imageBefore.height.toFloat()
        val matrix = Matrix()
        matrix.setRectToRect(sourceRect, targetRect, Matrix.ScaleToFit.CENTER)
        val data = FloatArray(9)
        matrix.getValues(data)

        val surfaceLayout = surfaceView.layoutParams
        surfaceLayout.height = (height * data[Matrix.MSCALE_Y]).toInt()
        surfaceLayout.width = (width * data[Matrix.MSCALE_X]).toInt()
        imageBefore.addOnLayoutChangeListener(layoutChangeListener)
        // Applied on a later main-thread pass. Playback starts with looping only if the player
        // exists, the screen is not stopped and the video is not already playing.
        handler.post {
            surfaceView.setLayoutParams(surfaceLayout)
            if (mediaPlayer != null && !stopped && !mediaPlayer!!.isPlaying) {
                mediaPlayer!!.isLooping = true
                mediaPlayer!!.start()
            }
        }
    }

    private fun setupVariants(root: View) {
        val variantsContainer: ViewGroup = root.findViewById(R.id.variants)
        // Both the container and the two lists are cleared so indices stay aligned when the view
        // is rebuilt.
        variantsContainer.removeAllViews()
        variantViews.clear()
        radioButtons.clear()

        variantsContainer.addView(
            variantsContainer.getInflater().inflate(
                R.layout.erasure_variant_layout_with_radio,
                variantsContainer,
                false
            ).also { offlineVariant ->
                bindVariantTexts(
                    offlineVariant,
                    Localizer.get("Automatically"),
                    Localizer.get("May not be accurate")
                )
                setupVariantView(offlineVariant)
            }
        )
        variantsContainer.addView(
            variantsContainer.getInflater().inflate(
                R.layout.erasure_variant_layout_with_radio,
                variantsContainer,
                false
            ).also { manualVariant ->
                setupVariantView(manualVariant)
                bindVariantTexts(
                    manualVariant,
                    Localizer.get("Manually"),
                    Localizer.get("Cut the sky yourself")
                )
            }
        )
        // Only the first (automatic) row gets the larger text sizes, whichever row is selected.
        highlightVariantText(variantsContainer.getChildAt(0))
        // Clicking the stored row runs its click listener, which restores the selection, the radio
        // state and the details visibility.
        variantsContainer.getChildAt(selectedVariant).performClick()
    }

    private fun highlightVariantText(variantView: View) {

        val highlightedTopTextSize = resources.getDimensionPixelSize(R.dimen.eraser_variant_highlighted_top_text_size)
        val highlightedBottomTextSize = resources.getDimensionPixelSize(R.dimen.eraser_variant_highlighted_bottom_text_size)

        variantView.findViewById<TextView>(R.id.duration).let {
            it.setTextSize(TypedValue.COMPLEX_UNIT_PX, highlightedTopTextSize.toFloat())
        }
        variantView.findViewById<TextView>(R.id.summary).let {
            it.setTextSize(TypedValue.COMPLEX_UNIT_PX, highlightedBottomTextSize.toFloat())
        }
    }

    internal fun startVideoPlayback() {
        // Sequence is: attach the surface, open the bundled asset, set the data source, then
        // prepareAsync. The prepared listener then resizes the surface and starts the loop.
        val player = MediaPlayer()
        player.setOnPreparedListener { refreshSurfaceLayout() }
        val surfaceTexture = surfaceView.getSurfaceTexture()
        player.setSurface(Surface(surfaceTexture))
        val fd = try {
            context?.assets?.openFd("tutorial/paris_scroll.mp4")
        } catch (e: IOException) {
            Logger.error(Exceptions.describe(e))
            mediaPlayer = null
            return
        }
        // A null descriptor means the fragment has no context; the method returns without storing
        // the player.
        if (fd == null) return
        try {
            if (!stopped) {
                player.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
            }
        } catch (e: IOException) {
            Logger.error(Exceptions.describe(e))
            mediaPlayer = null
            return
        }
        // If the screen stopped meanwhile, the player is not prepared but is still stored, so
        // onStop can reset and release it.
        if (!stopped) {
            try {
                player.prepareAsync()
            } catch (e: Exception) {
                Logger.exception(e)
                CrashReporter.recordException(e)
            }
        }
        mediaPlayer = player
    }

    internal fun runServerSkyDetection() {
        val photoData = photoData
        val photo = photoData.landscapeInfo ?: error("Required value was null.")
        // An existing mask that was produced by automatic detection is reused without contacting
        // the server.
        if (photoData.mask != null) {
            if (photo.getDefaultView().manifest.wasSkyAutoMasked) {
                DebugLog.log(logTag, "performServerSideSkyMaskDetection: using existing mask")
                viewModel.onSkyMaskReady()
                return
            }
        }

        val errorRec = viewModel.getSkyMaskError()
        // An earlier "sky_not_found" result is shown as a toast and the step is skipped instead of
        // asking the server again.
        if (errorRec != null && "sky_not_found" == errorRec.errorMessage) {
            val errorCode = errorRec.errorMessage
            if (errorCode != null) {
                val message = getErrorMessage(errorCode)
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show()
            }
            skipEraserStep()
            return
        }
        DebugLog.log(logTag, "performServerSideSkyMaskDetection")
        showProgressView()
        // The finish handler is attached after the task is started; onSkyMaskFinished clears
        // skyMaskTask and hides the progress view.
        val task = viewModel.startSkyMaskTask()
        task.onFinishSignal.add {
            onSkyMaskFinished(task)
        }
        skyMaskTask = task
    }

    /**
     * Used by SkyMaskTaskAction to rerun detection from saved parameters; the new task is not kept
     * in skyMaskTask, so cancelSkyMaskTask does not see it.
     */
    internal fun retrySkyMaskTask(params: InferenceTaskParams) {
        showProgressView()
        val task = viewModel.createSkyMaskTask(params)
        task.onFinishSignal.add {
            onSkyMaskFinished(task)
        }
    }

    private fun cancelSkyMaskTask() {
        // Returns early when no task was started here, so repeated calls from handleBack, onStop
        // and onDestroy do not cancel inference twice.
        if (skyMaskTask == null) {
            return
        }
        skyMaskTask = null
        hideProgressView()
        viewModel.cancelInference()
    }

    internal fun onSkyMaskFinished(task: InferenceTask) {
        hideProgressView()
        skyMaskTask = null
        // A null result means the task failed; handleSkyMaskError decides between a toast and the
        // retry dialog.
        if (task.getResult() == null) {
            handleSkyMaskError(task)
            return
        }
        viewModel.onSkyMaskReady()
    }

    /**
     * Turns the photo into a landscape without sky removal. It edits a copy of the manifest and
     * installs it at the end, so the photo's manifest is replaced only after every change is made.
     */
    private fun prepareLandscape(photoData: PhotoData) {
        val photo = photoData.landscapeInfo ?: error("Required value was null.")
        val manifest = photo.getManifest().copy()
        val view = manifest.getDefaultView()
        val screen = photoData.bitmap ?: error("Required value was null.")
        if (!view.isHorizonLevelSet()) {
            // The default horizon is half the bitmap height times the photo scale. For example,
            // height 1201 and scale 2 give 600 * 2 = 1200, since the division is integer.
            val setHeight = screen.getHeight() / 2
            view.setHorizonLevel(setHeight * photoData.scale)
        }
        photoData.resetMask()
        manifest.setName("landscape")
        view.setWantSky(false)
        view.setWasSkyAutoMasked(false)
        view.resetMaskBlur()
        photo.setManifest(manifest)
    }

    private fun handleSkyMaskError(task: InferenceTask) {
        val error = task.getError()
        val errorCode = error?.errorMessage
        // A server error message is shown as a toast with no dialog; only "sky_not_found" also
        // skips the step.
        if (errorCode != null) {
            val message = getErrorMessage(errorCode)
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show()
            if ("sky_not_found" == errorCode) {
                skipEraserStep()
            }
            return
        }
        var onRetry: () -> Unit = {
            runServerSkyDetection()
        }
        var onProceedManually: () -> Unit = {
            applyManualSky()
        }

        // For a mask download failure, Retry reuses this task through SkyMaskTaskAction instead of
        // starting a new detection. If the task has a status, going manual also saves its
        // parameters as pending.
        if (error != null && "maskDownloadError" == error.id()) {
            val cached = task
            onRetry = SkyMaskTaskAction(cached, this)
            cached.getTaskStatus()?.let { failed ->
                onProceedManually = {
                    viewModel.setPendingTaskParams(failed.getTaskParams())
                    applyManualSky()
                }
            }
        }
        showErrorDialog(onRetry, onProceedManually)
    }

    private fun getErrorMessage(errorCode: String): String {
        // Known codes get fixed texts; any other code is shown raw, for example "Error: " followed
        // by the code.
        return when (errorCode) {
            "sky_not_found" -> Localizer.get("Sky not found")
            "unknown_error" -> Localizer.get("Error") + ": " + Localizer.get("Unknown")
            else -> Localizer.get("Error") + ": " + errorCode
        }
    }

    private fun showErrorDialog(
        onRetry: () -> Unit,
        onProceedManually: () -> Unit
    ) {
        // Nothing is shown if the fragment is no longer attached to an activity.
        val activity = getActivity() ?: return
        val builder = AlertDialog.Builder(activity)
        val dialogView = getLayoutInflater().inflate(R.layout.alert_dialog_with_vertical_layout, null, false)
        dialogView.findViewById<TextView>(R.id.text).text = Localizer.get("Error")
        dialogView.findViewById<Button>(R.id.first_button).apply {
            text = Localizer.get("Retry")
            builder.setView(dialogView)
            builder.setOnCancelListener {
            }
            val dialog = builder.create()
            // Each button dismisses the dialog before running its action, so a new dialog opened
            // by a retry failure is not stacked on this one.
            setOnClickListener {
                dialog.dismiss()
                onRetry.invoke()
            }
            dialogView.findViewById<Button>(R.id.second_button).apply {
                text = Localizer.get("Cut the sky yourself")
                setOnClickListener {
                    dialog.dismiss()
                    onProceedManually.invoke()
                }
            }
            // Stored so onDestroyView can dismiss it if the view goes away while it is open.
            this@EraserChoiceFragment.dialog = dialog
            dialog.show()
        }
    }

    private fun proceedWithSelectedVariant() {
        // indexOfFirst returns -1 when no row is selected, which takes the manual path.
        val useServerVariant = variantViews.indexOfFirst { it.isSelected() } == 0
        if (useServerVariant) {
            runServerSkyDetection()
        } else {
            applyManualSky()
        }
    }

    private fun setSelectedVariant(index: Int) {
        selectedVariant = index
        val showDetails = index == AUTO_DETECT_INDEX
        // The server notice is shown only for automatic detection; invisible rather than gone
        // keeps the layout height stable.
        detailsView.setVisibleOrInvisible(showDetails)
    }

    internal fun applyManualSky() {
        // Any running detection is cancelled first so its result cannot replace the manual mask.
        if (viewModel.isInferenceRunning()) {
            viewModel.cancelInference()
        }
        val photo = photoData.landscapeInfo ?: error("Required value was null.")
        val manifest = photo.getManifest().copy()
        val view = manifest.getDefaultView()
        view.setWasSkyAutoMasked(false)
        // Unlike prepareLandscape, this keeps the sky wanted and leaves the horizon untouched
        // before entering manual erasing.
        view.setWantSky(true)
        photoData.resetMask()
        view.resetMaskBlur()
        photo.setManifest(manifest)
        viewModel.startManualErasing(EditTool.ERASER_CHOICE)
    }

    private fun skipEraserStep() {
        prepareLandscape(photoData)
        // prepareLandscape must run first so the view model receives the already reset manifest.
        viewModel.onSkyEraseSkipped()
    }

    /**
     * Wires two click paths that keep radios and rows in sync. A radio click checks only that
     * radio and selects its own row, and a row click selects the row and checks the radio at the
     * same index.
     */
    private fun setupVariantView(variantView: View) {
        variantView.layoutParams = variantView.layoutParams.apply {
            width = if (isPortrait() && !Devices.isTablet()) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
        }
        val radioContainer: ViewGroup = variantView.findViewById(R.id.radio_container)
        val radio = radioContainer.children.firstOrNull { it is RadioButton } as RadioButton?
        if (radio != null) {
            radio.setOnClickListener {
                // Stays null if the clicked radio is not in radioButtons, in which case
                // selectedVariant is left unchanged.
                var selectIndex: Int? = null
                radioButtons.forEachIndexed { index, button ->
                    button.isChecked = radio == button
                    if (button.isChecked) {
                        selectIndex = index
                    }
                }
                variantViews.forEach { view ->
                    view.isSelected = view == variantView
                }
                selectIndex?.let {
                    setSelectedVariant(it)
                }
            }

            radioButtons.add(radio)
        }
        variantView.setOnClickListener {
            // Falls back to 0 when the clicked row is not in variantViews, which checks the
            // automatic radio.
            var selectedIndex = 0
            variantViews.forEachIndexed { index, view ->
                val isClicked = view == variantView
                view.isSelected = isClicked
                if (isClicked) {
                    selectedIndex = index
                    setSelectedVariant(index)
                }
            }
            radioButtons.forEachIndexed { index, button ->
                button.isChecked = selectedIndex == index
            }
        }
        variantViews.add(variantView)
    }

    private fun bindVariantTexts(variantView: View, durationText: String, summaryText: String) {
        variantView.findViewById<TextView>(R.id.duration).text = durationText
        variantView.findViewById<TextView>(R.id.summary).text = summaryText
    }

    companion object {

        /**
         * Position of the automatic variant in the variants container and in both lists; it is the
         * default selection.
         */
        private const val AUTO_DETECT_INDEX = 0
    }
}
