/*
 * Lets the user soften the edge of the sky mask with three sliders that set a blur radius and a
 * sampling scale, recomposing the preview from the source photo and mask on each change. The
 * outline slider drives both other sliders through applyOutline, while the radius and sampling
 * sliders feed updatePreview directly from their current positions. onPhotoLoaded wires the
 * listeners and, when the original is not loaded yet, starts a task whose full-size picture and
 * mask then replace the preview inputs through bitmapCache. onEditCancelled writes the slider
 * positions back into a copy of the landscape manifest and applies it.
 */
package app.landscape2

import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import com.google.android.material.slider.LabelFormatter
import com.google.android.material.slider.Slider
import app.common.App
import app.common.DebugFlags
import app.locale.Localizer
import app.common.Log2
import rs.lib.mp.task.Task
import views.ViewUtils
import yo.app.R

class BlurFragment : PreviewFragment("BlurFragment") {
    /**
     * Non-null only while the full-size load runs; loadFullSizePhotoAndMask requires it to be null
     * and the finish handler clears it again.
     */
    private var loadTask: Task? = null

    init {
        mode = Mode.MODE_BLUR
    }

    /**
     * Reused for every preview and mutated in place by updatePreview; both values stay NaN until
     * the first update.
     */
    private val maskParams: BlurParams = BlurParams(Float.NaN, Float.NaN)
    /**
     * Holds the full-size picture and mask once loaded; when set, they take priority over the
     * photoData bitmaps.
     */
    private val bitmapCache = BitmapCache()

    /**
     * Maps the outline fraction f onto both sliders with radius = 1 + 24f and scale = 0.2 - 0.1f.
     * For f = 0.5 this gives radius 13 (radius slider 0.5) and scale 0.15 (sampling slider 0.15 /
     * 0.9 ≈ 0.167), which the blurRadius and sampling getters turn back into the same numbers.
     */
    private fun applyOutline() {
        val fraction = outlineSlider.value
        Log2.debug(TAG, "onApplyOutline: outline=$fraction")
        val radius = 1f + (fraction * (MAX_RADIUS - MIN_RADIUS))
        blurRadiusSlider.value = (radius - MIN_RADIUS) / (MAX_RADIUS - MIN_RADIUS)
        val scale = SAMPLING_SCALE_FULL - fraction * (SAMPLING_SCALE_FULL - SAMPLING_SCALE_MIN)
        samplingSlider.value = scale / SAMPLING_SCALE_MAX
        updatePreview(radius, scale)
    }

    private fun updatePreview(radius: Float, scale: Float) {
        Log2.debug(TAG, "updatePreview: scale=$scale, radius=$radius")
        maskParams.radius = radius
        maskParams.scale = scale
        // A NaN radius, or any radius below 2 (toInt gives 1), composes with null params and so no
        // blur; for example a radius of 1.9 counts as unblurred.
        val bitmap = if (radius.isNaN() || radius.toInt() == 1) {
            composePreview(getSourceBitmap(), getMaskBitmap(), null)
        } else {
            composePreview(getSourceBitmap(), getMaskBitmap(), maskParams)
        }
        onPreviewReady(bitmap)
    }

    /**
     * Only user drags count, so the programmatic value changes made by applyOutline do not
     * re-enter it, since fromUser is false for them.
     */
    private fun onOutlineSliderChanged(slider: Slider, value: Float, fromUser: Boolean) {
        if (fromUser) {
            isLandscapeUpdated = true
            applyOutline()
        }
    }

    private fun onRadiusSliderChanged(slider: Slider, value: Float, fromUser: Boolean) {
        if (fromUser) {
            isLandscapeUpdated = true
            previewFromRadius()
        }
    }

    private fun onSamplingSliderChanged(slider: Slider, value: Float, fromUser: Boolean) {
        if (fromUser) {
            isLandscapeUpdated = true
            previewFromSampling()
        }
    }

    private fun getMaskBitmap(): Bitmap {
        // Throws IllegalStateException when neither the cached nor the photoData mask exists.
        return bitmapCache.resultBitmap ?: checkNotNull(photoData.maskBitmap)
    }

    private fun getSourceBitmap(): Bitmap {
        return bitmapCache.sourceBitmap ?: checkNotNull(photoData.pictureBitmap)
    }

    /**
     * Make sure we have the full size image and mask to work on.
     */
    private fun loadFullSizePhotoAndMask() {
        Log2.debug(TAG, "loadFullSizePhotoAndMask")
        showProgress()
        // Only one load may run at a time; a second call while one is running throws.
        check(loadTask == null)
        val landscapeInfo = checkNotNull(photoData.landscapeInfo)
        val defaultViewManifest = landscapeInfo.defaultView
        val task = LoadFileLandscapeTask(defaultViewManifest)
        this.loadTask = task
        // The handler stores the full-size bitmaps, then re-runs applyOutline on the UI thread so
        // the preview is rebuilt from them.
        loadTask?.onFinishSignal?.addLambdaPersistent {
            Log2.debug(TAG, "loadFullSizePhotoAndMask: loaded")
            // loadTask is still set at this point, so the hideProgress override hides progress
            // only if the task already reports finished.
            hideProgress()
            bitmapCache.sourceBitmap = task.getPictureBitmap()
            bitmapCache.resultBitmap = task.getMaskBitmap()
            App.getUi().executeOnUiThread { applyOutline() }
            this.loadTask = null
        }
        loadTask?.start()
    }

    override fun hideProgress() {
        val loadTask = loadTask
        // Keeps the progress indicator up while the full-size load is still in flight.
        if (loadTask != null && !loadTask.isFinished) {
            Log2.debug(TAG, "hideProgress: skipping. Task is running")
            return
        }
        super.hideProgress()
    }

    override fun onDestroy() {
        // Recycles the cached full-size bitmaps, then calls clear2 on the finish signal before
        // cancelling, so the handler that fills the cache and touches views is detached first.
        bitmapCache.recycle()
        val task = loadTask
        if (task != null) {
            task.onFinishSignal.clear2()
            task.cancel()
            loadTask = null
        }
        super.onDestroy()
    }

    override fun onPhotoLoaded() {
        ViewUtils.setVisible(blurContainer, true)
        ViewUtils.setVisible(getCropViewContainer(), false)
        val photoData = photoData ?: return
        val landscapeInfo = checkNotNull(photoData.landscapeInfo)
        val manifest = landscapeInfo.defaultView.manifest
        // Seeds the outline slider from the saved maskBlurRadius; NaN, meaning no saved blur,
        // becomes 0.
        var fraction = manifest.maskBlurRadius
        if (fraction.isNaN()) {
            fraction = 0f
        }
        titleView.text = Localizer.get("Sky edge")
        outlineSlider.setValue(fraction * OUTLINE_DIVIDER / OUTLINE_DIVIDER)
        outlineSlider.addOnChangeListener { slider: Slider, value: Float, fromUser: Boolean -> onOutlineSliderChanged(slider, value, fromUser) }
        outlineSlider.labelBehavior = LabelFormatter.LABEL_GONE
        blurRadiusSlider.addOnChangeListener { slider: Slider, value: Float, fromUser: Boolean -> onRadiusSliderChanged(slider, value, fromUser) }
        // The sampling slider spans 0.1 to 1, while applyOutline only moves it between about 0.111
        // and 0.222.
        samplingSlider.valueFrom = SAMPLING_SCALE_MIN
        samplingSlider.valueTo = 1f
        samplingSlider.addOnChangeListener { slider: Slider, value: Float, fromUser: Boolean -> onSamplingSliderChanged(slider, value, fromUser) }
        // Builds the first preview from whatever bitmaps are available before any full-size load
        // starts.
        applyOutline()
        if (!photoData.isOriginalLoaded) {
            loadFullSizePhotoAndMask()
        }
    }

    override fun onEditCancelled() {
        val photoData = photoData ?: return
        val landscapeInfo = checkNotNull(photoData.landscapeInfo)
        val originalManifest = landscapeInfo.manifest
        val manifest = originalManifest.copy()
        if (DebugFlags.isDebug && originalManifest.toString() != manifest.toString()) throw IllegalStateException("manifests mismatch")
        val viewManifest = manifest.defaultView
        // Blur is stored only for a radius of at least 2; a radius slider of 0.04 gives radius
        // 1.96, so the saved blur is reset instead. The stored values are the raw slider
        // positions, not the derived radius and scale.
        if (blurRadius.toInt() > 1) {
            viewManifest.maskBlurRadius = blurRadiusSlider.value
            viewManifest.maskBlurScale = samplingSlider.value
        } else {
            viewManifest.resetMaskBlur()
        }
        landscapeInfo.manifest = manifest
        landscapeInfo.apply()
        Log2.debug(TAG, "doStoreChanges: fScale=" + samplingSlider.value + ", fRadius=" + blurRadiusSlider.value)
    }

    private val blurRadiusSlider: Slider
        get() = rootView.findViewById(R.id.blur_radius)

    /**
     * A slider position from 0 to 1 maps to a radius from 1 to 25.
     */
    private val blurRadius: Float
        get() = 1 + blurRadiusSlider.value * (MAX_RADIUS - MIN_RADIUS)

    private val samplingSlider: Slider
        get() = rootView.findViewById(R.id.blur_sampling)

    /**
     * Reverses the division by SAMPLING_SCALE_MAX done in applyOutline.
     */
    private val sampling: Float
        get() = samplingSlider.value * SAMPLING_SCALE_MAX

    /**
     * Both preview paths read both sliders, so moving either one keeps the other slider's current
     * value.
     */
    private fun previewFromRadius() {
        updatePreview(blurRadius, sampling)
    }

    private fun previewFromSampling() {
        updatePreview(blurRadius, sampling)
    }

    private val blurContainer: View
        get() = rootView.findViewById(R.id.blur_container)

    private val outlineSlider: Slider
        get() = blurContainer.findViewById(R.id.outline)

    private val titleView: TextView
        get() = blurContainer.findViewById(R.id.title)

    private val rootView: View
        get() = requireView()

    private fun getCropViewContainer(): View {
        return rootView.findViewById(R.id.crop_view_container)
    }

    companion object {
        private const val TAG = "BlurFragment"

        /**
         * Divider to produce small steps for outline level.
         */
        private const val OUTLINE_DIVIDER = 24f
        /**
         * Radius range covered by the 0..1 radius and outline sliders.
         */
        private const val MIN_RADIUS = 1f
        private const val MAX_RADIUS = 25f

        /**
         * Sampling scale for the smallest value.
         */
        private const val SAMPLING_SCALE_MIN = 0.1f

        /**
         * Scale for the largest (full original) value.
         * Interpolated between min and full
         */
        private const val SAMPLING_SCALE_FULL = 0.2f

        /**
         * Sampling slider shows value from 0 to 1 range.
         * However we actually produce bitmap with a smaller resolution than the original.
         * So use this multiplied value as a single to the bitmap filter.
         */
        private const val SAMPLING_SCALE_MAX = 0.9f
    }

    class BitmapCache {
        var sourceBitmap: Bitmap? = null
        var resultBitmap: Bitmap? = null

        fun recycle() {
            if (sourceBitmap != null) {
                sourceBitmap!!.recycle()
            }
            if (resultBitmap != null) {
                resultBitmap!!.recycle()
            }
        }
    }
}
