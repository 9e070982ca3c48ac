/*
 * Lets the user turn the photo in 90-degree steps before the sky is cut, showing a rotated and
 * fitted preview. Each turn swaps a rotated copy of the manifest into landscapeInfo and rebuilds
 * the preview through updatePreviewBitmap, which owns the rotatedBitmap copy and recycles it on
 * replacement or when the view is destroyed. The next button, the menu and back navigation either
 * advance to the ROTATE step or save through loadWithPermission. onEditingDone then finishes or
 * cancels the view model depending on whether a rotation was applied.
 */
package app.landscape2

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import editor.EditorTool
import app.locale.Localizer
import photo.PhotoData
import yo.app.R

class RotateFragment : BasePhotoFragment("RotateFragment") {
    /**
     * Rotated copy of the picture, or null when rotation is 0; it is recycled before being
     * replaced.
     */
    private var rotatedBitmap: Bitmap? = null
    /**
     * Set by markRotated; onEditingDone uses it to choose between finishing and cancelling the
     * view model.
     */
    private var rotationApplied = false
    /**
     * Seeded in onCreate, so only a real orientation change reaches onOrientationChanged.
     */
    private var lastOrientation = -1

    private fun markRotated() {
        loadWithPermission(true)
        rotationApplied = true
    }

    private fun onRotateLeft(v: View) {
        rotateBy(0)
    }

    private fun onRotateRight(v: View) {
        rotateBy(1)
    }

    /**
     * With the original already loaded it advances to the ROTATE step; otherwise it saves the
     * rotation.
     */
    private fun onNextClicked(v: View) {
        val photoData = photoData
        if (photoData != null) {
            if (photoData.isOriginalLoaded) {
                selectRotateTool()
            } else {
                markRotated()
            }
        }
    }

    private fun rotateBy(direction: Int) {
        // 0 turns left (-90), 1 turns right (90), and any other value leaves the rotation
        // unchanged.
        val degrees = when (direction) {
            0 -> -90
            1 -> 90
            else -> 0
        }
        val oldManifest = landscapeInfo.manifest
        // Rotates a copy and swaps it in, so the previous manifest object is left as it was; the
        // horizon level and display mode params are reset after the turn.
        val manifest = oldManifest.copy()
        val viewManifest = manifest.defaultView
        viewManifest.rotate(degrees)
        viewManifest.resetHorizonLevel()
        manifest.resetDisplayModeParams()
        landscapeInfo.manifest = manifest
        updatePreviewBitmap()
    }

    private fun proceedIfReady(): Boolean {
        // Returns true only when a save was started, which tells handleBack that the event is
        // consumed.
        if (shouldSaveOnExit() && isLandscapeUpdated) {
            loadWithPermission(true)
            return true
        }
        return false
    }

    private fun showDiscardWarning() {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(Localizer.get("Warning"))
        val message = Localizer.get("Your changes will be lost")
        builder.setMessage(message)
        // OK saves when there are pending changes and otherwise cancels; the dialog cannot be
        // dismissed without picking a button.
        builder.setPositiveButton("OK") { _, _ ->
            if (!proceedIfReady()) {
                viewModel.cancel()
            }
        }
        builder.setNegativeButton(Localizer.get("Cancel")) { _, _ ->
        }
        builder.setCancelable(false)
        builder.create().show()
    }

    private fun updatePreviewBitmap() {
        val defaultViewManifest = landscapeInfo.manifest.defaultView
        val imageView = getPreviewImageView() ?: return
        var pictureBitmap: Bitmap = checkNotNull(photoData.pictureBitmap)
        imageView.scaleType = ImageView.ScaleType.MATRIX
        val rotation = defaultViewManifest.rotation
        val matrix = Matrix()
        // Recycles the old copy but never the source picture itself.
        if (rotatedBitmap != null && pictureBitmap != rotatedBitmap) {
            rotatedBitmap!!.recycle()
        }
        rotatedBitmap = null
        if (rotation != 0) {
            val rotatedBitmapMatrix = Matrix()
            rotatedBitmapMatrix.setRotate(rotation.toFloat())
            rotatedBitmap = Bitmap.createBitmap(pictureBitmap, 0, 0, pictureBitmap.width, pictureBitmap.height, rotatedBitmapMatrix, false)
            imageView.setImageBitmap(rotatedBitmap)
            pictureBitmap = checkNotNull(rotatedBitmap)
        } else {
            imageView.setImageBitmap(pictureBitmap)
        }
        val bitmapWidth = pictureBitmap.width
        val bitmapHeight = pictureBitmap.height
        var scale = imageView.width / bitmapWidth.toFloat()
        var dx = 0f
        var dy = (imageView.height - scale * bitmapHeight) / 2f
        // By default the bitmap fits the view width and is centred vertically; a portrait bitmap
        // or a landscape view fits the height and is centred horizontally instead. For a 2000x1000
        // bitmap in a 500x1000 view: scale 0.25, dy (1000 - 250) / 2 = 375. In a 1000x500 view:
        // scale 0.5, dx 0.
        if (bitmapHeight > bitmapWidth || imageView.width > imageView.height) {
            scale = imageView.height / bitmapHeight.toFloat()
            dy = 0f
            dx = (imageView.width - scale * bitmapWidth) / 2f
        }
        matrix.setScale(scale, scale)
        matrix.postTranslate(dx, dy)
        imageView.imageMatrix = matrix
    }

    override fun getTitle(): String {
        return Localizer.get("New landscape")
    }

    override fun handleBack(): Boolean {
        if (super.handleBack()) {
            return true
        }
        // Camera photos with the original loaded ask before discarding; otherwise back is consumed
        // only when a save starts.
        return if (photoData.isOriginalLoaded && paramsHolder.getBoolean("extra_is_camera_photo", false)) {
            showDiscardWarning()
            true
        } else {
            proceedIfReady()
        }
    }

    override fun onEditingDone() {
        // Cancels only when the fragment should not finish on exit and no rotation was saved.
        if (!shouldFinishOnExit() && !rotationApplied) {
            viewModel.cancel()
        } else {
            viewModel.finish()
        }
        super.onEditingDone()
    }

    override fun onPhotoDataLoaded(photoData: PhotoData) {
        // The preview is built before the base class handles the loaded data.
        updatePreviewBitmap()
        super.onPhotoDataLoaded(photoData)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val orientation = newConfig.orientation
        // Configuration changes that keep the same orientation are ignored.
        if (orientation != lastOrientation) {
            lastOrientation = orientation
            onOrientationChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Registers for the options menu, then records the starting orientation for
        // onConfigurationChanged.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
        this.lastOrientation = resources.configuration.orientation
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.sky_eraser_forward, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        val result = inflater.inflate(R.layout.rotate_fragment, container, false)
        val left = result.findViewById<View>(R.id.rotate_left)
        left.setOnClickListener { v: View -> onRotateLeft(v) }
        val right = result.findViewById<View>(R.id.rotate_right)
        right.setOnClickListener { v: View -> onRotateRight(v) }
        val nextButton = result.findViewById<Button>(R.id.button)
        nextButton.setOnClickListener { v: View -> onNextClicked(v) }
        nextButton.text = Localizer.get("Next")
        return result
    }

    override fun onDestroyView() {
        // Frees the rotated copy unless it is the picture itself.
        if (rotatedBitmap != null && rotatedBitmap != photoData.pictureBitmap) {
            rotatedBitmap!!.recycle()
        }
        rotatedBitmap = null
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // forward moves to the ROTATE step without saving; accept saves and marks the rotation as
        // applied.
        if (menuItem.itemId == R.id.forward) {
            selectRotateTool()
            return true
        }
        if (menuItem.itemId == R.id.accept) {
            markRotated()
            return true
        }
        return false
    }

    private fun getPreviewImageView(): ImageView? {
        val view = view
        return view?.findViewById<View>(R.id.image) as ImageView?
    }

    private fun selectRotateTool() {
        viewModel.nextStep(EditorTool.ROTATE)
    }

    private fun onOrientationChanged() {
    }

    override fun isEditable(): Boolean {
        return false
    }

    /** The rotation works on the photo before its sky is cut. */
    override fun getPhotoRequestType(): Boolean = false

    companion object
}
