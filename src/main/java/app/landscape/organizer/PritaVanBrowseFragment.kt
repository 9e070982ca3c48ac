/*
 * Presents the view model's categories as leanback rows of landscape cards, each row headed
 * through CategoryPresenter and filled through LandscapeCardPresenter. onCreate builds the
 * thumbnail loader, gets the activity-scoped PritaVanViewModel, sets its callbacks and passes it a
 * controller built from saved state or arguments. The view model then drives the screen through
 * those callbacks: a category load rebuilds every row, a category change refreshes one row, and
 * others toggle the progress bar, the unlock dialog, card launches and row selection. Card clicks,
 * deletes and thumbnail loads go back to the view model through LandscapeCardListener, and results
 * from card activities return through onActivityResult.
 */
package app.landscape.organizer

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.lifecycle.ViewModelProvider
import app.debug.PritaVanController
import app.host.YoHost
import app.intent.fillFromIntent
import app.landscape.view.ItemActionListener
import app.pritavan.CategoryItem
import app.pritavan.CategoryStateChange
import app.pritavan.LandscapeItem
import app.pritavan.PritaVanViewModel
import app.pritavan.ScrollStateChange
import app.pritavan.UnlockDialogData
import app.util.Bundle2
import dialog.UnlockDialogBuilder
import app.display.DisplayUtils
import bundle.BundleConverter
import bundle.BundleMapper
import app.locale.Localizer
import app.data.result.ActivityRequest
import app.data.result.ActivityResultData
import app.data.result.ProgressState
import rs.lib.mp.event.fromLambda
import rs.lib.mp.pixi.Point2
import thumbnail.ThumbnailLoader
import app.log.Logger
import yo.app.R
import yo.host.ui.landscape.ViewModelFactory
import yo.host.ui.landscape.card.LandscapeCardActivity

/**
 * Shows landscape categories as rows of landscape cards.
 */
class PritaVanBrowseFragment : BrowseSupportFragment() {

    /**
     * One ListRowPresenter is shared by every rows adapter that populateItems builds.
     */
    private val presenterSelector = ListRowPresenter()

    private lateinit var viewModel: PritaVanViewModel

    private lateinit var thumbnailLoader: ThumbnailLoader

    /**
     * Created on first use; its methods read viewModel and thumbnailLoader, so those must already
     * be set in onCreate before any card is bound.
     */
    private val cardModel: ItemActionListener by lazy { LandscapeCardListener() }

    /**
     * Kept so that a later hide request can dismiss the dialog; null while no dialog is shown.
     */
    private var unlockDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Logger.i(LOG_TAG, "onCreate")
        val instance = YoHost.instance
        // Returning here happens before the view model and loader are set up, so no rows are ever
        // loaded.
        if (!instance.launchListener.isReady()) {
            return
        }
        val activity = requireActivity()
        title = Localizer.get("Landscapes")
        setHeaderPresenterSelector(CategoryPresenterSelector())
        // 200 dp becomes pixels for this display and is used as both width and height, so
        // thumbnails are square.
        val height = DisplayUtils.dpToPx(activity, 200)
        val loader = ThumbnailLoader(activity)
        loader.placeholderResId = R.drawable.landscape_thumb_placeholder
        loader.setCacheEnabled(false)
        loader.thumbnailSize = Point2(height.toFloat(), height.toFloat())
        thumbnailLoader = loader

        // Each finished thumbnail load is reported to the view model.
        loader.loadedSignal.add(fromLambda {
            viewModel.onThumbnailLoadingFinished()
        })
        // Getting it from the activity's provider shares one instance with other users in the same
        // activity and keeps it across configuration changes.
        val vm = ViewModelProvider(activity, ViewModelFactory.instance).get(PritaVanViewModel::class.java)
        viewModel = vm
        // All callbacks are set before vm.onViewCreated below, so anything that call reports
        // through them reaches this fragment.
        vm.onCategoryStateChanged = fun(state: CategoryStateChange) {
            scrollToLandscape(state)
        }
        vm.onCategoriesLoaded = fun() {
            Logger.i(LOG_TAG, "onCategoriesLoaded")
            populateFromViewModel()
        }
        vm.onProgressStateChanged = fun(state: ProgressState) {
            if (state.value) {
                progressBarManager.show()
            } else progressBarManager.hide()
        }
        vm.onShowUnlockDialog = fun (state: UnlockDialogData) {
            updateUnlockDialog(state)
        }
        vm.onOpenActivity = fun (it: ActivityRequest) {
            launchLandscapeCard(it)
        }
        vm.onScrollToItem = fun (state: ScrollStateChange) {
            handleScrollStateChange(state)
        }
        // The controller and view model get the saved state, or the arguments on first start.
        val map = BundleMapper.toMap(requireArguments())
        val b = Bundle2(map)
        val savedBundle: Bundle2
        // With saved state present it replaces the arguments completely; the two bundles are not
        // merged.
        if (savedInstanceState != null) {
            val savedBundleMap = BundleMapper.toMap(savedInstanceState)
            savedBundle = Bundle2(savedBundleMap)
        } else savedBundle = b
        val controller = PritaVanController.fromArgs(savedBundle)
        vm.onViewCreated(controller, savedBundle)
    }

    override fun onStart() {
        super.onStart()
        Logger.i(LOG_TAG, "onStart")
    }

    private fun updateUnlockDialog(data: UnlockDialogData?) {
        if (data == null) return
        if (data.show) {
            showUnlockDialog(data)
            return
        }
        val dialog = unlockDialog
        if (dialog != null) {
            dialog.dismiss()
            unlockDialog = null
        }
    }

    private fun populateFromViewModel() {
        val categories = viewModel.categoriesSource.value ?: return
        populateItems(categories)
    }

    private fun scrollToLandscape(data: CategoryStateChange) {
        // Only a category marked as changed or needing a full rebind leads to a row refresh.
        if (!data.isChanged && !data.isFullRebind) return
        // find the row index of the changed category
        val categories = viewModel.categoriesSource.value ?: return
        var index = -1
        for (i in categories.indices) {
            val ci = categories[i]
            if (ci.id == data.categoryId) {
                index = i
                break
            }
        }
        if (index < 0) {
            return
        }
        // Refreshes just the matching row; with categories A, B and C and a change in C, this is
        // notifyItemRangeChanged(2, 1).
        adapter.notifyItemRangeChanged(index, 1)
    }

    private fun handleScrollStateChange(data: ScrollStateChange) {
        val categories = viewModel.categoriesSource.value ?: return
        var verticalIndex = -1
        for (i in categories.indices) {
            val ci = categories[i]
            if (ci.id == data.categoryId) {
                verticalIndex = i
                break
            }
        }
        Logger.i(LOG_TAG, "onScrollStateChange: vertical=" + verticalIndex + " horizontal=" + data.itemIndex)
        // The horizontal item index is only logged; only a vertical scroll changes the selected
        // row.
        if (!data.verticalScroll) {
            return
        }
        selectedPosition = verticalIndex
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val result = ActivityResultData(requestCode, mapResultCode(resultCode))
        result.fillFromIntent(data)
        viewModel.onCardResultInternal(result)
    }

    /**
     * RESULT_OK (-1) becomes 10 and RESULT_CANCELED (0) becomes 11 before reaching the view model;
     * any other code passes through unchanged.
     */
    private fun mapResultCode(resultCode: Int): Int {
        return when (resultCode) {
            Activity.RESULT_OK -> 10
            Activity.RESULT_CANCELED -> 11
            else -> resultCode
        }
    }

    private fun createRowsAdapter(): ArrayObjectAdapter {
        return ArrayObjectAdapter(presenterSelector)
    }

    private fun populateItems(categories: List<CategoryItem>) {
        Logger.i(LOG_TAG, "populateItems: categories=" + categories.size)
        // Each call replaces the whole rows adapter, so earlier rows are discarded and not updated
        // in place.
        adapter = createRowsAdapter()
        val rowsAdapter = checkNotNull(adapter) as ArrayObjectAdapter
        for (category in categories) {
            // Each row gets its own card presenter, but all of them share the same cardModel
            // listener.
            val cardPresenter = LandscapeCardPresenter(cardModel)
            val listRowAdapter = ArrayObjectAdapter(cardPresenter)
            val n = category.items.size
            for (i in 0 until n) {
                val landscape = category.items[i]
                // The card's position is its index within the category, so the third landscape of
                // a row has position 2.
                listRowAdapter.add(CardItem(i, category, landscape))
            }
            // A category without a name gets an empty string before being passed to the localizer.
            val headerItem = HeaderItem(Localizer.get(category.name ?: ""))
            val row = ListRow(headerItem, listRowAdapter)
            rowsAdapter.add(row)
        }
    }

    private fun launchLandscapeCard(request: ActivityRequest) {
        // Only request code 16 opens the card; without a bundle nothing starts.
        if (request.code != 16) return
        val intent = Intent(context, LandscapeCardActivity::class.java)
        val extras = request.bundle
        if (extras != null) {
            val b = BundleConverter.toBundle(extras.toMap())
            intent.putExtras(b)
            startActivityForResult(intent, request.code)
        }
    }

    private fun showUnlockDialog(data: UnlockDialogData) {
        val activity = requireActivity()
        val factory = UnlockDialogBuilder(activity)
        // When the dialog's data signal fires, the reference is dropped, so a later hide request
        // does not dismiss that dialog again.
        factory.dataSignal.add(fromLambda {
            unlockDialog = null
        })
        val unlockDialog = factory.buildForLandscapeId(data.landscapeId)
        unlockDialog.show()
        this.unlockDialog = unlockDialog
    }

    class CategoryPresenterSelector : PresenterSelector() {

        /**
         * Every row header uses the same presenter type, with a new instance made on each call
         * whatever the row is.
         */
        override fun getPresenter(o: Any): Presenter {
            return CategoryPresenter()
        }
    }

    private inner class LandscapeCardListener : ItemActionListener {

        /**
         * A delete request from a card goes to the view model.
         */
        override fun onItemDelete(item: LandscapeItem) {
            viewModel.onLandscapeDeleteRequested(item)
        }

        /**
         * Returning false leaves long clicks unhandled here.
         */
        override fun onItemLongClick(position: Int, item: LandscapeItem): Boolean {
            return false
        }

        override fun loadThumbnail(pos: Int, item: LandscapeItem, thumbnail: ImageView) {
            thumbnailLoader.loadThumbnail(pos, item, thumbnail)
        }

        override fun onItemClick(position: Int, item: LandscapeItem) {
            viewModel.onItemClick(position, item)
        }
    }

    companion object {
        private const val LOG_TAG = "PritaVanBrowseFragment"
    }
}
