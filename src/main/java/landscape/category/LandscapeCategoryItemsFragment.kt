/*
 * Shows a category's landscapes as a grid whose content, progress, selection mode, activity
 * launches and delete dialogs are all driven by events from CategoriesViewModel. The view
 * subscribes to those events while it is built, starts the view model in onViewCreated with the
 * fragment arguments, and sends clicks, long clicks, deletes, back presses and activity results
 * back to it. The action-mode controller must exist before the view is built, so it is made in
 * onCreate. Thumbnails load asynchronously, and each ready event redraws the grid cell at the
 * index that asked for it.
 */
package landscape.category

import actionmode.ActionModelStatUiController
import actionmode.ActionModelStatUiListener
import actionmode.NavigationClickListener
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import bundle.BundleConverter
import bundle.BundleMapper
import cache.LandscapeCache
import app.state.Devices
import app.activity.BaseFragment
import actionmenu.GridSizer
import app.locale.Localizer
import landscape2.LandscapeIntents
import app.landscape.view.ItemActionListener
import app.landscape.view.LandscapeViewHolder
import app.common.Log2
import app.pritavan.ActionModeState
import app.pritavan.ItemChangeEvent
import app.pritavan.LandscapeItem
import app.diagnostics.CrashReporter
import app.data.result.ActivityRequest
import app.data.result.ActivityResultData
import ui.DeleteDialogRequest
import rs.lib.mp.event.fromLambda
import rs.lib.mp.pixi.Point2
import app.globals.AppServices
import thumbnail.LandscapeThumbnailLoader.ThumbnailReadyEvent
import thumbnail.ThumbnailLoader
import views.ViewUtils
import app.util.Bundle2
import viewmodel.CategoriesViewModel
import android.app.Activity
import android.net.Uri
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class LandscapeCategoryItemsFragment : BaseFragment() {

    private var toolbar: Toolbar? = null
    private lateinit var progress: ProgressBar
    private lateinit var list: RecyclerView
    private lateinit var viewModel: CategoriesViewModel
    private lateinit var thumbnailLoader: ThumbnailLoader
    private lateinit var myActionModelStatUiController: ActionModelStatUiController
    /**
     * Computed once on first use and then reused, so the first read must happen while the fragment
     * is attached; both the loader size and every cell's thumbnail area read this one value.
     */
    private val thumbnailSize = lazy {
        GridSizer.getItemSize(requireContext())
    }

    init {
        setLogTag("PritaVan::LandscapeCategoryItemsFragment")
    }

    override fun createContentView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.landscape_category_items_fragment, container, false)
        // Fails fast if the fragment is not hosted by an AppCompatActivity, which the navigation
        // listener needs.
        val activity = checkNotNull(activity as AppCompatActivity?)
        toolbar = view.findViewById(R.id.toolbar)
        toolbar?.setNavigationOnClickListener(NavigationClickListener(activity))
        toolbar?.setNavigationIcon(R.drawable.ic_arrow_back_v)
        toolbar?.menu?.clear()
        toolbar?.title = Localizer.translate("Landscapes")
        progress = view.findViewById(R.id.progress)!!
        list = view.findViewById(R.id.list)!!
        // A zero change duration makes notifyItemChanged, used for each ready thumbnail and each
        // updated item, redraw a cell without a cross-fade.
        list.itemAnimator?.changeDuration = 0
        list.visibility = View.VISIBLE
        // Starts with an empty adapter so the list is valid before the view model sends its first
        // item list through itemsEvent.
        list.adapter = ItemAdapter(emptyList())

        // The column count comes from the same GridSizer as the cell size, so the grid and its
        // thumbnails stay consistent.
        val c = GridSizer.getColumnCount(activity)
        list.layoutManager = GridLayoutManager(getActivity(), c, RecyclerView.VERTICAL, false)
        viewModel = ViewModelProvider(this).get(CategoriesViewModel::class.java)
        with(viewModel) {
            // Each subscription rejects a null payload with checkNotNull; only the dialog handler
            // accepts null and ignores it.
            progressEvent.add(fromLambda { value: Boolean? -> ViewUtils.setVisible(progress, checkNotNull(value)) })
            itemsEvent.add(fromLambda { items: List<LandscapeItem>? -> updateItems(checkNotNull(items)) })
            itemStateEvent.add(fromLambda { event: ItemChangeEvent? -> onItemStateChanged(event) })
            actionModeEvent.add(fromLambda { state: ActionModeState? ->
                myActionModelStatUiController.update(checkNotNull(state))
            })
            requestEvent.add(fromLambda { request: ActivityRequest? -> handleRequest(checkNotNull(request)) })
            dialogEvent.addLambda { request: DeleteDialogRequest? -> dispatchAlert(request) }
        }
        // Selection-mode taps and stops are sent back to the view model, which then answers
        // through actionModeEvent.
        myActionModelStatUiController.listener =
            object : ActionModelStatUiListener {
                override fun onItemClick(index: Int) {
                    viewModel.setSelectedIndex(index)
                }

                override fun onStop() {
                    viewModel.clearActionMode()
                }
            }

        thumbnailLoader = ThumbnailLoader(requireActivity())
        // Gives the loader a square target equal to the cell thumbnail area set in
        // onCreateViewHolder.
        thumbnailLoader.thumbnailSize = Point2(computeThumbnailSize().toFloat(), computeThumbnailSize().toFloat())
        // The event index is the adapter position passed in through ItemListener.loadThumbnail, so
        // only that cell is rebound.
        thumbnailLoader.events.addLambda { event: ThumbnailReadyEvent? ->
                val index = checkNotNull(event).index
                list.adapter?.notifyItemChanged(index)
            }
        return view
    }

    /**
     * The loader is kept while the view is, since it is only built in doCreateView; it is
     * disposed with the view.
     */
    override fun onStop() {
        // Ends any visible selection mode when the fragment stops.
        myActionModelStatUiController.stop()
        super.onStop()
    }

    private fun onItemStateChanged(event: ItemChangeEvent?) {
        checkNotNull(event)
        Log2.info("PritaVan::LandscapeCategoryItemsFragment", "onItemStateChange: ${event.position}, updated=${event.updated}, removed=${event.removed}")
        // updated wins when both flags are set; if neither is set, nothing changes.
        if (event.updated) {
            list.adapter?.notifyItemChanged(event.position)
        } else if (event.removed) {
            // The cache entry is dropped before the removal is announced, so the cell does not
            // rebind with the removed item.
            LandscapeCache.remove(event.item)
            list.adapter?.notifyItemRemoved(event.position)
        }
    }

    private fun computeThumbnailSize(): Int {
        return thumbnailSize.value
    }

    private fun updateItems(items: List<LandscapeItem>) {
        // The title is refreshed with every new list because the view model may set it only after
        // loading.
        setTitle(viewModel.title)

        val adapter = list.adapter as ItemAdapter
        adapter.setItems(items)
        // The whole data set is announced as changed, so every visible cell rebinds; the layout
        // animation then replays on the new content.
        adapter.notifyDataSetChanged()

        list.scheduleLayoutAnimation()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Translates platform result codes for the view model: RESULT_OK (-1) becomes 10,
        // RESULT_CANCELED (0) becomes 11, and any other code passes through unchanged.
        val event = ActivityResultData(requestCode, when (resultCode) { Activity.RESULT_OK -> 10; Activity.RESULT_CANCELED -> 11; else -> resultCode })
        // Missing extras give an empty Bundle2, so the view model always receives a non-null
        // extras object.
        event.extras = intent?.extras?.let { Bundle2(BundleMapper.toMap(it)) } ?: Bundle2()
        viewModel.handleActivityResult(event)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Arguments are required; the view model is started with a copy converted to Bundle2.
        val bundle = requireArguments()
        val args = Bundle2(BundleMapper.toMap(bundle))
        viewModel.start(args)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before createContentView, which assigns this controller's listener.
        myActionModelStatUiController = ActionModelStatUiController(requireActivity() as AppCompatActivity)
    }

    override fun onBackPressed(): Boolean {
        return viewModel.canGoBack()
    }

    private fun handleRequest(request: ActivityRequest) {
        // The request code is reused as the activity request code, so onActivityResult hands it
        // back to the view model.
        when (request.code) {
            1 -> {
                // Tablets open the card as a dialog-styled activity; other devices open the
                // full-screen card.
                val intent = if (Devices.isTablet())
                    Intent(activity, LandscapeCardDialogActivity::class.java)
                else
                    Intent(activity, LandscapeCardActivity::class.java)
                val data = request.bundle ?: throw IllegalStateException("Required value was null.")
                intent.putExtras(BundleConverter.toBundle(data.toMap()))
                startActivityForResult(intent, request.code)
            }
            2 -> {
                val data = request.bundle ?: throw IllegalStateException("Required value was null.")
                val id = data.getStringOrDefault("landscapeId", "")
                // Throws when no landscape info is registered for the given id.
                val info = LandscapeInfoCollection.getOrNull(id) ?: throw IllegalStateException("Required value was null.")
                val activity = requireContext()
                val intent = LandscapeIntents.createOpenIntent(activity, Uri.parse(info.id), null)
                startActivityForResult(intent, request.code)
            }
            else -> {
                // Unknown codes are reported instead of throwing, and nothing is launched.
                CrashReporter.recordException(Exception("Unknown request code"))
            }
        }
    }

    override fun onDestroyView() {
        // Disposing the loader here matches its creation in createContentView.
        thumbnailLoader.dispose(false)
        viewModel.onDestroyView()
        super.onDestroyView()
    }

    private fun dispatchAlert(request: DeleteDialogRequest?) {
        // A null request or one with enabled false shows nothing.
        if (request == null || !request.enabled) return
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(request.message)
        builder.setPositiveButton(
            Localizer.translate("Yes")
        ) { _, _ -> viewModel.confirmDelete() }
        builder.setNegativeButton(
            Localizer.translate("No")
        ) { _, _ -> }
        val dialog = builder.create()
        dialog.setOnCancelListener { }
        dialog.show()
    }

    /**
     * Passes every cell action to the view model, except thumbnail loading, which goes to the
     * fragment's loader.
     */
    private inner class ItemListener : ItemActionListener {
        override fun onItemClick(index: Int, item: LandscapeItem) {
            viewModel.onItemClick(index, item)
        }

        override fun loadThumbnail(index: Int, item: LandscapeItem, thumbnail: ImageView) {
            thumbnailLoader.loadThumbnail(index, item, thumbnail)
        }

        override fun onItemLongClick(index: Int, item: LandscapeItem): Boolean {
            return viewModel.onItemLongClick(index, item)
        }

        override fun onItemDelete(item: LandscapeItem) {
            viewModel.onItemDelete(item)
        }
    }

    /**
     * Keeps only the list it was last given; setItems does not notify, so the caller must announce
     * changes.
     */
    private inner class ItemAdapter(
        private var items: List<LandscapeItem>
    ) : RecyclerView.Adapter<LandscapeViewHolder>() {

        /**
         * One ItemListener is created on first use and shared by all view holders.
         */
        private val listener = lazy { ItemListener() }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LandscapeViewHolder {
            val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view =
                inflater.inflate(R.layout.landscape_organizer_landscape_item, parent, false)
            val layoutParams = view.findViewById<View>(R.id.thumbnail_section)!!.layoutParams
            // Forces the thumbnail area to a square of the computed size, matching the size the
            // loader renders.
            layoutParams.width = computeThumbnailSize()
            layoutParams.height = computeThumbnailSize()
            return LandscapeViewHolder(view, itemListener)
        }

        override fun onBindViewHolder(holder: LandscapeViewHolder, position: Int) {
            // The position passed to bind becomes the index returned in thumbnail and click
            // callbacks.
            holder.bind(position, viewModel.category, items[position])
        }

        override fun getItemCount() = items.size

        fun setItems(newItems: List<LandscapeItem>) {
            items = newItems
        }

        private val itemListener get() = listener.value
    }
}
