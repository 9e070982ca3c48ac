/*
 * Shows landscape categories as a vertical list, where each row holds a horizontal list of square
 * thumbnails. onCreateView sizes the thumbnail loader, listens to the view model's categories and
 * starts loading. When the categories arrive, the progress bar is hidden and the outer adapter's
 * items are replaced. All rows share one view pool, and scrolling any row freezes the outer list's
 * layout until the row is idle. A thumbnail click clears thumbnailLoadingEnabled and selects the
 * landscape in the view model; onDestroyView disposes the loader with that flag and removes the
 * listener.
 */
package yo.activity.guide

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import util.CollectionUtils
import app.log.Logger
import app.guide.NewLandscapeViewModel
import layout.NewLandscapeUtils
import util.NumberUtils
import app.pritavan.CategoryItem
import app.pritavan.LandscapeItem
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Point2
import app.common.Log2
import thumbnail.LandscapeThumbnailLoader
import thumbnail.ThumbnailLoader
import yo.app.R

class NewLandscapeFragment : Fragment() {
    private lateinit var categories: RecyclerView
    private lateinit var adapter: CategoriesAdapter
    private lateinit var viewModel: NewLandscapeViewModel
    private lateinit var progressBar: View
    /**
     * Shared by every row's horizontal list, so landscape item views can be reused across rows.
     */
    private val recycledViewPool = RecyclerView.RecycledViewPool()
    /**
     * Side length of the square thumbnail, used for both the loader size and each item's width and
     * height.
     */
    private var thumbnailSize = 0
    private lateinit var landscapeThumbnailLoader: LandscapeThumbnailLoader
    /**
     * Starts true and becomes false once a landscape is clicked; passed to the loader's dispose.
     */
    private var thumbnailLoadingEnabled = true

    /**
     * setItems does not notify by itself; showCategories calls notifyDataSetChanged after it.
     */
    private inner class CategoriesAdapter(private var items: List<CategoryItem>) : RecyclerView.Adapter<CategoryViewHolder>() {
        fun setItems(items: List<CategoryItem>) {
            this.items = items
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
            val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.new_landscapes_category_view_item, parent, false)
            return CategoryViewHolder(view)
        }

        override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
            holder.bind(position, items[position])
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    /**
     * Unlike CategoriesAdapter, setItems here notifies its own change.
     */
    private inner class LandscapesAdapter(items: List<LandscapeItem>) : RecyclerView.Adapter<LandscapeViewHolder>() {
        private var items: List<LandscapeItem> = CollectionUtils.emptyList()

        init {
            this.items = items
        }

        fun setItems(items: List<LandscapeItem>) {
            this.items = items
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LandscapeViewHolder {
            val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.new_landscapes_landscape_view_item, parent, false)
            val layoutParams = view.layoutParams
            // The same rounded size is used for width and height, so each item view is square.
            layoutParams.width = NumberUtils.roundToInt(getThumbnailSize(this@NewLandscapeFragment))
            layoutParams.height = NumberUtils.roundToInt(getThumbnailSize(this@NewLandscapeFragment))
            return LandscapeViewHolder(view)
        }

        override fun onBindViewHolder(holder: LandscapeViewHolder, position: Int) {
            holder.bind(position, items[position])
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView = itemView.requireViewById(R.id.title)
        private val landscapesList: RecyclerView = itemView.requireViewById(R.id.list)

        init {
            // Built once per holder, so recycled rows keep their horizontal layout manager, shared
            // pool and scroll listener.
            landscapesList.setLayoutManager(LinearLayoutManager(this@NewLandscapeFragment.activity, RecyclerView.HORIZONTAL, false))
            landscapesList.setRecycledViewPool(getRecycledViewPool(this@NewLandscapeFragment))
            landscapesList.addOnScrollListener(CategoriesScrollListener(this@NewLandscapeFragment))
        }

        /**
         * A non-zero state means the row is dragging or settling, so the outer list is frozen; it
         * unfreezes when the row returns to the idle state (0).
         */
        private inner class CategoriesScrollListener(private val fragment: NewLandscapeFragment) : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val categories = getCategories(fragment)
                categories.setLayoutFrozen(0 != newState)
            }
        }

        fun bind(position: Int, item: CategoryItem) {
            titleView.text = item.title

            // The first bind creates the row adapter. Later binds on a recycled holder reuse it
            // and swap in the new category's landscapes.
            if (landscapesList.getAdapter() == null) {
                val adapter = LandscapesAdapter(item.items)
                landscapesList.setAdapter(adapter)
            } else {
                val landscapesAdapter = landscapesList.getAdapter() as LandscapesAdapter
                landscapesAdapter.setItems(item.items)
            }
        }
    }

    private inner class LandscapeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val thumbnailView: ImageView = itemView.requireViewById(R.id.thumbnail)

        fun bind(index: Int, item: LandscapeItem) {
            val url = item.thumbnailUrl
            // The placeholder is set first so a recycled view never shows the previous item's
            // image; loading only starts for a non-empty URL.
            thumbnailView.setImageResource(R.drawable.landscape_thumb_placeholder)

            if (!TextUtils.isEmpty(url)) {
                landscapeThumbnailLoader.loadThumbnail(index, item, thumbnailView)
            }

            // Set again on every bind so the click refers to the item currently bound.
            itemView.setOnClickListener { view: View ->
                onItemClick(this@NewLandscapeFragment, item, view)
            }
        }

        /**
         * Turns thumbnail loading off before selecting, so a selection is followed by
         * dispose(false) on the loader.
         */
        private fun onItemClick(fragment: NewLandscapeFragment, item: LandscapeItem, view: View) {
            setThumbnailLoadingEnabled(fragment, false)
            val viewModel = getViewModel(fragment)
            viewModel.selectLandscape(item)
        }
    }

    private val categoryListener = object : EventListener<List<CategoryItem>?> {
        override fun onEvent(value: List<CategoryItem>?) {
            // The cast assumes the view model always dispatches a non-null list.
            updateCategories(this@NewLandscapeFragment, value as List<CategoryItem>)
        }
    }

    private fun showCategories(categoryItems: List<CategoryItem>) {
        showProgress(false)

        adapter.setItems(categoryItems)
        adapter.notifyDataSetChanged()
    }

    private fun showProgress(isProgress: Boolean) {
        progressBar.setVisibility(if (isProgress) View.VISIBLE else View.GONE)
        // Exactly one of the progress bar and the category list is visible at a time.
        categories.setVisibility(if (isProgress) View.GONE else View.VISIBLE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val activity = requireActivity()
        val root = inflater.inflate(R.layout.new_landscapes_fragment, container, false)

        // The size is needed before the loader is configured and before any item view is created.
        thumbnailSize = NewLandscapeUtils.getThumbnailSize(activity)
        landscapeThumbnailLoader = ThumbnailLoader(activity)
        landscapeThumbnailLoader.setThumbnailSize(Point2(thumbnailSize.toFloat(), thumbnailSize.toFloat()))

        progressBar = root.requireViewById(R.id.progress_bar)

        categories = root.requireViewById(R.id.categories)
        categories.setLayoutManager(LinearLayoutManager(activity, RecyclerView.VERTICAL, false))

        // Scoped to this fragment. The listener is added before load(), so a result dispatched
        // during load is still received.
        viewModel = ViewModelProvider(this).get(NewLandscapeViewModel::class.java)
        viewModel.categories.addListener(this.categoryListener)

        adapter = CategoriesAdapter(CollectionUtils.emptyList())
        categories.setAdapter(adapter)
        viewModel.load()
        return root
    }

    override fun onDestroyView() {
        Log2.info("NewLandscapeFragment", "onDestroyView")
        // Removing the listener stops category updates from reaching views that are being
        // destroyed.
        landscapeThumbnailLoader.dispose(thumbnailLoadingEnabled)
        viewModel.categories.removeListener(this.categoryListener)
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        Logger.info("NewLandscapeFragment", "onStart")
    }

    /**
     * These helpers give the nested classes access to the fragment's private fields.
     */
    companion object {
        private fun getCategories(fragment: NewLandscapeFragment): RecyclerView {
            return fragment.categories
        }

        private fun getRecycledViewPool(fragment: NewLandscapeFragment): RecyclerView.RecycledViewPool {
            return fragment.recycledViewPool
        }

        private fun getViewModel(fragment: NewLandscapeFragment): NewLandscapeViewModel {
            return fragment.viewModel
        }

        private fun updateCategories(fragment: NewLandscapeFragment, categories: List<CategoryItem>) {
            fragment.showCategories(categories)
        }

        private fun setThumbnailLoadingEnabled(fragment: NewLandscapeFragment, enabled: Boolean) {
            fragment.thumbnailLoadingEnabled = enabled
        }

        private fun getThumbnailSize(fragment: NewLandscapeFragment): Int {
            return fragment.thumbnailSize
        }
    }
}
