/*
 * Shows a landscape cover in two stacked image views: a quickly loaded thumbnail, and a full cover
 * that is shown or faded in once it is ready. The parent fragment's CoverViewModel drives loading
 * through callbacks installed in onCreate. Thumbnails go through Picasso into _coverTarget. Full
 * covers come either from Picasso's offline sources or from CoverImageLoader. Loading and busy
 * flags flow back into the view model, and isBusy turning true makes visibilityEvent report the
 * cover as loaded. onCreate must run before bindViews, bindViews before any bitmap arrives, and
 * onDestroy cancels the pending Picasso request, the loader and the load coroutine.
 */
package app.serverinfo

import actionmenu.CoverImageLoader
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import animation.ImageFader
import app.common.Log2
import app.cover.CoverViewModel
import app.dialogs.getBitmapSafe
import app.pritavan.LandscapeItem
import app.res.DimenRes
import app.res.ServerInfoIds
import app.util.Bundle2
import bundle.BundleMapper
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import app.state.Devices
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.fromLambda
import views.ViewUtils
import yo.lib.mp.model.landscape.LandscapeInfo

class CoverFragment : Fragment() {
    /**
     * Subtracted from _coverHeight wherever the cover height is used, so both views and both
     * scaling matrices work with _coverHeight - _topInset.
     */
    private var _topInset = 0
    private var _coverHeight = 0
    private lateinit var _thumbnailCover: ImageView
    private lateinit var _landscapeCover: ImageView
    private lateinit var _viewModel: CoverViewModel
    private var _currentBitmap: Bitmap? = null
    private val _isNativeLandscape = true

    /**
     * One shared thumbnail target, so cancelRequest(_coverTarget) can drop a pending thumbnail
     * before a new one starts or once a full cover appears. Keeping it in a field also gives it a
     * strong reference, since Picasso holds targets weakly. Success and failure both clear the
     * loading flag, and a null bitmap leaves the view untouched.
     */
    private val _coverTarget = object : Target {
        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
            _viewModel.setIsLoading(false)
            if (bitmap == null) return
            applyThumbnailWithTransform(bitmap)
        }

        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
            _viewModel.setIsLoading(false)
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
    }
    private var _loadJob: Job? = null
    private val CLASS_NAME = "CoverFragment"
    private val imageLoader = CoverImageLoader()


    /**
     * Listens to the view model's isBusy, which this fragment sets true right after revealing a
     * full cover. A true value reports onCoverLoaded, and a null value makes checkNotNull throw.
     */
    private val visibilityEvent: EventListener<Boolean> = fromLambda { b: Boolean? ->
        if (checkNotNull(b)) {
            _viewModel.onCoverLoaded()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log2.info(CLASS_NAME, "onCreate")
        _coverHeight = resources.getDimensionPixelSize(DimenRes.coverHeight)
        val owner = requireParentFragment()
        _viewModel = ViewModelProvider(owner).get(CoverViewModel::class.java)
        _viewModel.nativeLandscapeThumbnailUriFactory = { landscapeId -> "assets://landscape/cover/$landscapeId.jpg" }
        _viewModel.onLoadThumbnail = { uri ->
            val uri2 = uri.replace("assets://", "file:///android_asset/")
            Picasso.get().cancelRequest(_coverTarget)
            _viewModel.isLoading.value = true
            Picasso.get().load(uri2).into(_coverTarget)
        }
        _viewModel.onOpenUrl = { url ->
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
        _viewModel.onLoadCover = { uri -> doLoadCover(uri) }
        // Starts a CoverImageLoader run for the item unless one is already in flight; the running
        // load still delivers its result through bitmapLiveData below.
        _viewModel.onLoadCoverForItem = {item ->
            Log2.info(CLASS_NAME, "onLoadCoverForItem:")
            if (imageLoader.isLoading.value) {
                Log2.info(CLASS_NAME, "onLoadCoverForItem: already loading")
            } else {
                imageLoader.loadPhoto(item)
            }
        }

        imageLoader.isLoading.addLambda { b: Boolean? -> _viewModel.setIsLoading(checkNotNull(b)) }

        imageLoader.bitmapLiveData.addLambda { bitmap ->
            Log2.info(CLASS_NAME, "on cover loaded ok=" + ((bitmap != null)))

            _viewModel.isLoading.value = false
            // A null bitmap means the load failed. isBusy goes false, which visibilityEvent
            // ignores, and the views keep what they already show.
            if (bitmap == null) {
                _viewModel.isBusy.value = false
                return@addLambda
            }
            // The full cover supersedes the thumbnail, so a still pending thumbnail request is
            // dropped.
            Picasso.get().cancelRequest(_coverTarget)
            // Reveal immediately when the thumbnail view does not show a bitmap yet
            val thumbnailViewHasTexturingDrawable = _thumbnailCover.drawable !is BitmapDrawable

            revealCover(bitmap, thumbnailViewHasTexturingDrawable)
            // Set after revealCover, so visibilityEvent reports the cover as loaded only once the
            // bitmap has been applied to the view.
            _viewModel.isBusy.value = true
        }
    }

    /**
     * First tries the uri offline and reveals a hit without fading. On a miss it falls back to
     * CoverImageLoader for the view model's current landscapeItem, so the uri itself is never
     * fetched from the network here. The coroutine runs in lifecycleScope and is kept in _loadJob
     * so that onDestroy can cancel it.
     */
    private fun doLoadCover(uri: String) {
        _loadJob = lifecycleScope.launch(Dispatchers.Main) {
            val offlineBitmap = loadOfflineBitmap(uri)
            if (offlineBitmap != null) {
                _viewModel.isLoading.value = false
                Picasso.get().cancelRequest(_coverTarget)
                revealCover(offlineBitmap, true)
                _viewModel.isBusy.value = true
                return@launch
            }
            if (imageLoader.isLoading.value) {
                Log2.info(CLASS_NAME, "loadHighResCover: already loading")
                return@launch
            }
            imageLoader.loadPhoto(_viewModel.landscapeItem)
        }
    }

    /**
     * NetworkPolicy.OFFLINE limits Picasso to its cache and local sources, so a miss triggers no
     * download. The blocking load runs on Dispatchers.Default, off the main thread, and
     * doLoadCover treats a null result as a miss.
     */
    private suspend fun loadOfflineBitmap(uri: String): Bitmap? {
        val uri2 = uri.replace("assets://", "file:///android_asset/")
        return withContext(Dispatchers.Default) {
            val creator = Picasso.get().load(uri2)
            creator.networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.OFFLINE)
            getBitmapSafe(creator)
        }
    }

    /**
     * bindViews hides the landscape view. An immediate reveal simply makes it visible; otherwise
     * ImageFader animates it in.
     */
    private fun revealCover(bitmap: Bitmap, immediate: Boolean) {
        Log2.info(CLASS_NAME, "revealCoverWithBitmap: $bitmap")
        _currentBitmap = bitmap
        applyCoverImage(bitmap)
        if (immediate) {
            ViewUtils.setVisible(_landscapeCover, true)
        } else {
            val fader = ImageFader(_landscapeCover)
            fader.start()
        }
    }

    /**
     * Scales the bitmap uniformly by the larger of the width and height ratios so that it covers
     * the whole area, then crops the overflow. Horizontally the image is always centered;
     * vertically it is bottom-aligned for native landscapes and centered otherwise. Example: an
     * area of 1080x600 and a bitmap of 1600x900 give scaleX 0.675 and scaleY about 0.667, so scale
     * is 0.675. The scaled size is 1080x607.5, giving dx 0 and dy 7.5; a native landscape is
     * shifted up 7.5 px, any other up 3.75 px.
     */
    private fun applyCoverImage(bitmap: Bitmap) {
        Log2.info(CLASS_NAME, "applyCoverImageWithTransformation")
        _landscapeCover.setImageBitmap(bitmap)

        // Uses the decor view's laid-out width, whereas applyThumbnailWithTransform uses the
        // display width, and the two can differ.
        val windowWidth = requireActivity().window.decorView.width.toFloat()
        val windowHeight = (_coverHeight - _topInset).toFloat()

        val bitmapWidth = bitmap.width.toFloat()
        val bitmapHeight = bitmap.height.toFloat()
        val scaleX = windowWidth / bitmapWidth
        val scaleY = windowHeight / bitmapHeight
        val scale = if (scaleY > scaleX) scaleY else scaleX

        val matrix = Matrix()
        matrix.setScale(scale, scale)
        val scaledWidth = bitmapWidth * scale
        val scaledHeight = bitmapHeight * scale
        val dx = scaledWidth - windowWidth
        val dy = scaledHeight - windowHeight

        if (_isNativeLandscape) {
            val isNative = LandscapeInfo.isNative(_viewModel.landscapeItem.landscapeId)
            if (isNative) {
                // Shifting by the full dy pushes all vertical overflow off the top, which keeps
                // the image's bottom edge in view.
                matrix.postTranslate(-1f * dx / 2, -1f * dy)
            } else {
                matrix.postTranslate(-1f * dx / 2, -1f * dy / 2)
            }
        } else {
            matrix.postTranslate(-1f * dx / 2, -1f * dy / 2)
        }
        _landscapeCover.setScaleType(ImageView.ScaleType.MATRIX)
        _landscapeCover.setImageMatrix(matrix)
    }

    /**
     * Uses the same cover-and-crop math as applyCoverImage, applied to the thumbnail view.
     */
    private fun applyThumbnailWithTransform(bitmap: Bitmap) {
        Log2.info(CLASS_NAME, "applyThumbnailBitmapWithTransformation")
        _thumbnailCover.setImageBitmap(bitmap)

        val windowWidth = resources.displayMetrics.widthPixels.toFloat()
        val windowHeight = (_coverHeight - _topInset).toFloat()
        val bitmapWidth = bitmap.width.toFloat()
        val bitmapHeight = bitmap.height.toFloat()
        val scaleX = windowWidth / bitmapWidth
        val scaleY = windowHeight / bitmapHeight
        val scale = if (scaleY > scaleX) scaleY else scaleX
        val matrix = Matrix()
        matrix.setScale(scale, scale)
        val scaledWidth = bitmapWidth * scale
        val scaledHeight = bitmapHeight * scale
        val dx = scaledWidth - windowWidth
        val dy = scaledHeight - windowHeight


        if (_isNativeLandscape) {
            val isNative = LandscapeInfo.isNative(_viewModel.landscapeItem.landscapeId)
            if (isNative) {
                // align to bottom
                matrix.postTranslate(-1f * dx / 2, -1f * dy)
            } else {
                // align center
                matrix.postTranslate(-1f * dx / 2, -1f * dy / 2)
            }
        } else {
            // align center
            matrix.postTranslate(-1f * dx / 2, -1f * dy / 2)
        }
        _thumbnailCover.setScaleType(ImageView.ScaleType.MATRIX)
        _thumbnailCover.setImageMatrix(matrix)
    }

    /**
     * Must run after onCreate, which sets _viewModel, and before any load result arrives, because
     * the callbacks write into these lateinit views. Both views get height _coverHeight -
     * _topInset, matching the matrices, and share one LayoutParams object. Clearing the thumbnail
     * makes the first full cover appear immediately through the BitmapDrawable check in onCreate.
     * onViewCreated receives the arguments last, once the listener and views are ready.
     */
    fun bindViews(view: View) {
        _viewModel.isBusy.addListener(visibilityEvent)
        _thumbnailCover = view.findViewById<ImageView>(ServerInfoIds.blurred_card)!!
        val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, _coverHeight - _topInset)
        _thumbnailCover.setLayoutParams(layoutParams)
        _landscapeCover = view.findViewById<ImageView>(ServerInfoIds.card)!!
        _landscapeCover.setLayoutParams(_thumbnailCover.getLayoutParams())
        ViewUtils.setVisible(_landscapeCover, false)
        _thumbnailCover.setImageDrawable(null)
        val args = requireArguments()
        _viewModel.onViewCreated(Bundle2(BundleMapper.toMap(args)))
    }

    /**
     * Cancels the Picasso thumbnail, the view model's pending load, the loader and the offline
     * coroutine, and unregisters visibilityEvent, all before calling super.
     */
    override fun onDestroy() {
        Log2.info(CLASS_NAME, "onDestroy")
        Picasso.get().cancelRequest(_coverTarget)
        _viewModel.isBusy.removeListener(visibilityEvent)
        _viewModel.cancelPendingLoad()
        imageLoader.dispose()
        _loadJob?.cancel()
        _loadJob = null
        super.onDestroy()
    }

    companion object {
        fun newInstance(item: LandscapeItem): CoverFragment {
            val fragment = CoverFragment()
            val args = Bundle()
            // The item goes into the arguments as json. bindViews forwards the whole bundle to the
            // view model.
            args.putString("item", item.toJsonString())
            fragment.arguments = args
            return fragment
        }
    }
}
