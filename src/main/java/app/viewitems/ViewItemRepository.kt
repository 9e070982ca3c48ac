/*
 * Builds and keeps the list of landscape categories shown in a view, and keeps it current as
 * category sources report changes. Each category has a CategorySource registered under an owner
 * key; categoryOrder controls which sources take part and in what order. loadItems asks each
 * source in that order to extend the list, indexes the result by id and publishes it through
 * categoryItemsEvent. Later showcase results, reload tasks and item change events change that
 * published list and the categoryItemsById index together. setOrganizerParams must run before
 * loadItems or any author or recent reload, because those paths read the lateinit pritaVanParams.
 */
package app.viewitems

import app.common.App
import app.common.DebugFlags
import app.common.Log2
import app.data.result.Resource
import app.state.Devices
import app.diagnostics.CrashReporter
import app.pritavan.CategoryItem
import app.pritavan.CategoryStateChange
import app.pritavan.ItemChangeEvent
import app.pritavan.LandscapeItem
import app.locale.Localizer
import app.util.ThreadChecks
import app.view.LocationParams
import rs.lib.mp.event.Signal
import rs.lib.mp.event.ValueSignal
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer

class ViewItemRepository(clientTag: String) {
    /**
     * Called when a reload task finishes with a result, and when a random reload changes the first
     * thumbnail. It must be set before either can happen, or the lateinit access throws.
     */
    lateinit var onCategoryStateChanged: (CategoryStateChange) -> Unit
    private lateinit var pritaVanParams: LocationParams
    /**
     * Holds the published category list, or null before the first loadItems or showcase merge.
     * Several methods use checkNotNull on it, so they need a list to exist first.
     */
    val categoryItemsEvent = ValueSignal<MutableList<CategoryItem>?>(null)
    /**
     * Ignores events that are still loading, and treats null data as an empty list. An empty
     * result is dropped once a list has been published, so the showcase categories already shown
     * are not wiped. The first empty result still publishes an empty merge.
     */
    private val onCategoryItemsLoaded: (Resource<List<CategoryItem>>?) -> Unit = { ev ->
        checkNotNull(ev)
        if (!ev.isLoading()) {
            var categoryItems: List<CategoryItem>? = ev.data
            if (categoryItems == null) {
                categoryItems = emptyList()
            }
            // Example: the list already holds native and near, and the showcase returns no data.
            // Nothing changes, where a merge would have removed the old showcase categories.
            if (categoryItems.isEmpty() && this.categoryItemsEvent.value != null) {
                // ignore
            } else {
                this.mergeLoadedItems(categoryItems)
            }
        }
    }
    private val createLandscapeItemLazy: Lazy<CategoryItem>
    private val currentItemLazy: Lazy<CategoryItem>

    /**
     * Author and recent changes go through the same two steps. The first mirrors the change into
     * the native category, and the second updates the event's own category before it dispatches
     * the event.
     */
    private val onAuthorChanged: (ItemChangeEvent?) -> Unit = { ev ->
        checkNotNull(ev)
        this.onNativeLandscapeChanged(ev)
        this.applyLandscapeChange(ev)
    }
    private val onRecentChanged: (ItemChangeEvent?) -> Unit = { ev ->
        checkNotNull(ev)
        this.onNativeLandscapeChanged(ev)
        this.applyLandscapeChange(ev)
    }
    /**
     * Native source events are forwarded unchanged to this repository's listeners.
     */
    private val onNativeChanged: (ItemChangeEvent?) -> Unit = { ev ->
        checkNotNull(ev)
        this.changeEvent.dispatch(ev)
    }
    /**
     * Maps each category id to its current item. The "banner" id is never stored here. A reload
     * task replaces an entry with a fresh copy, or removes it when its load comes back empty.
     */
    private val categoryItemsById = HashMap<String, CategoryItem>()
    /**
     * Every registered source is kept here, whether it is enabled or not. getCategoryRepo can
     * therefore return a source that loadItems never composes.
     */
    private val categoryRepos = HashMap<String, CategorySource>()
    /**
     * Enabled owner keys in display order. It can also hold keys with no source, such as
     * "create_landscape", whose items are built in loadItems.
     */
    private val categoryOrder = ArrayList<String>()

    @JvmField
    var changeEvent = Signal<ItemChangeEvent>()
    private val logTag = clientTag + "::ViewItemRepository"

    val categoryItemsMap: Map<String, CategoryItem>
        get() = this.categoryItemsById

    val isShowcaseLoading: Boolean
        get() {
            // Reports false while the showcase source has produced no result yet.
            val organizer =
                this.getCategoryRepo<ShowcaseViewItemRepository?>("showcaseRepo")
            val ev = organizer?.resultEvent?.value
            return ev != null && ev.isLoading()
        }

    val showcaseCategory: ShowcaseViewItemRepository
        get() = checkNotNull(this.getCategoryRepo<ShowcaseViewItemRepository?>("showcaseRepo"))

    val randomItem: LandscapeItem?
        get() {
            // Returns null when the random source has no landscape id. Otherwise it builds a fresh
            // item on each read rather than returning a cached one.
            val r = checkNotNull(this.getCategoryRepo<RandomCategory?>("random"))
            val id = r.getLandscapeId()
            if (id == null) {
                return null
            }
            return this.createRandomItem(id)
        }
    private val createLandscapeItem: CategoryItem
        get() = this.createLandscapeItemLazy.value
    private val currentItem: CategoryItem
        get() = this.currentItemLazy.value

    init {
        // Both local items are created on first use in loadItems, so simple mode never builds
        // them.
        this.createLandscapeItemLazy = lazy<CategoryItem>(CreateLandscapeProvider)
        this.currentItemLazy = lazy<CategoryItem>(CurrentLandscapeProvider)
        ThreadChecks.assertThread()

        // On desktop with author support the order becomes native, create_landscape, random, near,
        // author, recent, showcaseRepo. On tablet or mobile it is native, near, showcaseRepo, and
        // random, author and recent are registered but disabled.
        val isTabletOrMobile = Devices.isTabletOrMobile()
        val native = NativeCategory()
        this.registerCategory("native", native, true)
        native.changeEvent.addLambda(this.onNativeChanged)
        if (!isTabletOrMobile && YoModel.isAuthorLandscapesSupported) {
            // "create_landscape" has no repository, its item is built locally
            this.categoryOrder.add("create_landscape")
        }
        this.registerCategory("random", RandomCategory(), !isTabletOrMobile)
        this.registerCategory("near", NearCategory(), true)
        val author = AuthorCategory
        this.registerCategory(
            "author",
            author,
            !isTabletOrMobile && YoModel.isAuthorLandscapesSupported
        )
        author.majorChangeEvent.addLambda(this.onAuthorChanged)
        val recent = RecentCategory
        this.registerCategory(
            "recent",
            recent,
            !isTabletOrMobile && YoModel.isAuthorLandscapesSupported
        )
        recent.changeEvent.addLambda(this.onRecentChanged)
        val organizer = ShowcaseViewItemRepository()
        this.registerCategory("showcaseRepo", organizer, true)
        // The showcase result arrives through this listener, which may fire after loadItems has
        // published its list; mergeLoadedItems then splices it in.
        organizer.resultEvent!!.addLambda(this.onCategoryItemsLoaded)
    }

    /**
     * Only the author and recent categories accept inserted items. If their source is missing the
     * insert is silently skipped, and any other category id throws.
     */
    fun insertItem(item: LandscapeItem) {
        if (item.categoryId == "author") {
            val rep = this.getCategoryRepo<AuthorCategory?>("author")
            if (rep != null) {
                rep.insertItem(item)
            }
        } else if (item.categoryId == "recent") {
            val rep = this.getCategoryRepo<RecentCategory?>("recent")
            if (rep != null) {
                rep.insertItem(item)
            }
        } else {
            throw IllegalStateException("Not supported")
        }
    }

    fun loadItems() {
        ThreadChecks.assertThread()
        val start = App.getTimeMs()
        var list: ArrayList<CategoryItem> = ArrayList()
        for (owner in this.categoryOrder) {
            var rep = this.categoryRepos[owner]
            if (rep != null) {
                // Each source receives the list built so far and returns the list to continue
                // with, so a source may add, reorder or drop entries. The result is copied into a
                // new ArrayList, so the local list stays mutable.
                list = ArrayList(rep.composeItemList(list))
            }

            if (rep == null) {
                // Categories without a repository ("create_landscape", "current") are built
                // locally. In simple mode they are left out. This reads pritaVanParams,
                // so setOrganizerParams must run before loadItems or the lateinit access throws.
                if (this.pritaVanParams.isSimpleMode) {
                    continue
                } else {
                    if (owner == "create_landscape") {
                        list.add(this.createLandscapeItem)
                    } else if (owner == "current") {
                        list.add(this.currentItem)
                    }
                    continue
                }
            }
        }

        for (item in list) {
            if ("banner" != item.id) {
                this.categoryItemsById[item.id] = item
            }
            // A category that is still loading is reloaded. The author category is also reloaded
            // when it contains banner placeholders. These reloads start before the list is
            // published below.
            if (item.isLoading || "author" == item.id && item.items.any { it.isBanner }) {
                this.reloadCategoryItems(item.id)
            }
        }
        Log2.i(this.logTag, "loadItems: finished in " + (App.getTimeMs() - start) + " ms")
        categoryItemsEvent.value = list
    }

    /**
     * The deleted items are only logged; the whole category is reloaded from its source.
     */
    fun onLandscapesDeletedFromCategory(category: String, items: List<LandscapeItem>) {
        Log2.i(
            this.logTag,
            ("onLandscapesDeletedFromCategory: cat=" + category) + ", count=" + items.size
        )
        this.reloadCategoryItems(category)
    }

    fun reloadCategoryItems(category: String): Task? {
        Log2.i(this.logTag, "reloadCategoryItems: " + category)
        ThreadChecks.assertThread()
        // Random is refreshed synchronously and has no task, so null is returned for it as well as
        // for a missing category item.
        if ("random" == category) {
            this.reloadRandomCategory()
            return null
        } else {
            var categoryItem: CategoryItem? = this.getCategoryItem(category)
            // A missing recent item is created, but the local categoryItem stays null, so the
            // loading-indicator step below is skipped for it on this call.
            if (categoryItem == null && "recent" == category) {
                this.ensureRecentCategory()
            }

            //only show loading indicator if there is no content for this category
            if (categoryItem != null && categoryItem.items.isEmpty() && this.categoryItemsEvent.value != null) {
                // Only this item inside the list is changed. Reassigning the same list is how that
                // change is pushed through categoryItemsEvent.
                categoryItem.isLoading = true
                val event = this.categoryItemsEvent
                event.value = event.value
            }

            return this.startReloadTask(category)
        }
    }

    fun setOrganizerParams(pritaVanParams: LocationParams) {
        this.pritaVanParams = pritaVanParams
        val native = this.getCategoryRepo<NativeCategory?>("native")
        if (native != null) {
            native.setParams(pritaVanParams)
        }

        val author = this.getCategoryRepo<AuthorCategory?>("author")
        if (author != null) {
            author.params = pritaVanParams
        }

        val recent = this.getCategoryRepo<RecentCategory?>("recent")
        if (recent != null) {
            recent.organizerParams = pritaVanParams
        }

        val random = this.getCategoryRepo<RandomCategory?>("random")
        if (random != null) {
            // Random is marked selected only when the location resolves to the "#random" landscape
            // id. A null locationId compares as null and so clears the selection.
            random.setSelected("#random" == pritaVanParams.locationId?.let { YoModel.landscapeManager.findLandscapeIdForLocationId(it) })
        }

        val near = this.getCategoryRepo<NearCategory?>("near")
        if (near != null) {
            near.setLocationInfo(pritaVanParams.locationInfo)
        }
    }

    fun removeShowcaseLandscape(category: String, landscapeId: String) {
        val organizer = this.getCategoryRepo<CategorySource?>("showcaseRepo")
        if (organizer !is ShowcaseViewItemRepository) {
            return
        }

        // Throws if the showcase has no result event or no value yet. It returns quietly when the
        // data, the category or the landscape is missing.
        val categories = organizer.resultEvent!!.value!!.data ?: return

        val cat = categories.find { it.id == category } ?: return
        val landscape = cat.items.find { it.landscapeId == landscapeId }
        if (landscape != null) {
            // The showcase category is changed in place and then passed back so the source can
            // publish it.
            cat.items.remove(landscape)
            organizer.updateItem(cat)
        }
    }

    /**
     * Returns whether the owning source allows deleting the item; only author and recent can say
     * yes. It throws if the item has no info.
     */
    fun removeItem(item: LandscapeItem): Boolean {
        val view = checkNotNull(item.info)
        view.localPath
        return if (item.categoryId == "author") {
            val rep = this.categoryRepos["author"]
            rep is AuthorCategory && rep.canDelete(item)
        } else if (item.categoryId == "recent") {
            val rep = this.categoryRepos["recent"]
            rep is RecentCategory && rep.canDelete(item)
        } else {
            false
        }
    }

    fun findCategoryForLandscape(landscapeId: String): String? {
        var category: String?
        val author = this.getCategoryRepo<AuthorCategory?>("author")
        // Author is checked first, so a landscape stored in both author and recent reports
        // "author".
        if (author != null && author.isLandscapeStored(landscapeId)) {
            category = "author"
        } else {
            val recent = this.getCategoryRepo<RecentCategory?>("recent")
            if (recent != null && recent.isLandscapeStored(landscapeId)) {
                category = "recent"
            } else {
                category = null
                Log2.i(this.logTag, "Could not find category for " + landscapeId)
            }
        }
        return category
    }

    fun dispose() {
        val organizer = this.getCategoryRepo<ShowcaseViewItemRepository?>("showcaseRepo")
        organizer?.resultEvent?.removeLambda(this.onCategoryItemsLoaded)
        organizer?.dispose()

        val author = this.getCategoryRepo<AuthorCategory?>("author")
        author?.majorChangeEvent?.removeLambda(this.onAuthorChanged)

        val recent = this.getCategoryRepo<RecentCategory?>("recent")
        recent?.changeEvent?.removeLambda(this.onRecentChanged)

        val native = this.getCategoryRepo<NativeCategory?>("native")
        native?.dispose()

        this.changeEvent.clear2()
        this.categoryItemsEvent.clear2()
    }

    /**
     * Author lookups ask the source directly, not the cached category item. Every other category
     * searches the items currently held in categoryItemsById.
     */
    fun findItem(categoryId: String, landscapeId: String): LandscapeItem? {
        return if (categoryId == "author") {
            val rep = this.getCategoryRepo<AuthorCategory?>("author")
            rep?.getLandscape(landscapeId)
        } else {
            val categoryItem = this.categoryItemsById[categoryId] ?: return null
            categoryItem.items.firstOrNull { it.landscapeId == landscapeId }
        }
    }

    fun findItemByCondition(
        landscapeId: String,
        condition: (LandscapeItem) -> Boolean
    ): LandscapeItem? {
        // Throws when no list has been published. Categories are searched in display order, and
        // the first item whose landscapeId matches and passes the condition wins.
        for (category in checkNotNull(this.categoryItemsEvent.value)) {
            val result = this.findLandscapeItem(category.items, landscapeId, condition)
            if (result != null) {
                return result
            }
        }
        return null
    }

    @Synchronized
    fun getCategoryItem(category: String): CategoryItem? {
        return this.categoryItemsById[category]
    }

    // Replaces the previously loaded showcase categories with the new ones
    private fun mergeLoadedItems(newItems: List<CategoryItem>) {
        val currentItems: List<CategoryItem> =
            this.categoryItemsEvent.value ?: emptyList()

        // Kept categories come first in their existing order, and the new showcase categories
        // follow in the order they arrived.
        val result = ArrayList<CategoryItem>(newItems.size + 5)
        for (item in currentItems) {
            if (!item.isShowcase && "banner" != item.id) {
                result.add(item)
            }
        }

        for (item in newItems) {
            this.categoryItemsById[item.id] = item
            result.add(item)
        }

        this.categoryItemsEvent.value = result
    }

    private fun loadCategoryItems(category: String): List<LandscapeItem>? {
        Log2.i(this.logTag, "loadCategoryItems: " + category)
        // Only author and recent can be loaded this way. Any other category is reported and
        // returns null, and the reload task then stops without a state change.
        if (category == "author") {
            val cat = checkNotNull(this.getCategoryRepo<AuthorCategory?>("author"))
            return cat.loadItems()
        } else if (category == "recent") {
            val cat = checkNotNull(this.getCategoryRepo<RecentCategory?>("recent"))
            return cat.loadItems()
        } else {
            val ex = Exception("loadCategoryItems NOT implemented for " + category)
            CrashReporter.recordException(ex)
            return null
        }
    }

    /**
     * Sorts a copy by position in categoryOrder. If both ids are known, their index difference
     * decides. If only the first is known, it comes first (-1). If neither is known, 10 is
     * returned, and if only the second is known, 1 is returned.
     */
    private fun sortCategories(categories: MutableList<CategoryItem>): MutableList<CategoryItem> {
        val sorted = categories.toMutableList()
        val comparator = { cat1: CategoryItem, cat2: CategoryItem ->
            var order = 1
            val known1 = categoryOrder.indexOf(cat1.id) >= 0
            val known2 = categoryOrder.indexOf(cat2.id) >= 0
            if (known1 && known2) {
                // Example: with order native, random, near, comparing native (index 0) with near
                // (index 2) gives -2, so native sorts first.
                order = categoryOrder.indexOf(cat1.id) - categoryOrder.indexOf(cat2.id)
            } else if (!known2) {
                order = if (known1) -1 else 10
            }

            order
        }
        sorted.sortWith(
            Comparator { o: CategoryItem, o1: CategoryItem ->
                comparator(o, o1)
            })
        return sorted
    }


    private fun reloadRandomCategory() {
        // Throws if the random category was never indexed or has no items, since item 0 is read
        // both before and after the update.
        val cat = checkNotNull(this.categoryItemsById["random"])
        val p = cat.items[0].thumbnailUrl
        val r = checkNotNull(this.getCategoryRepo<RandomCategory?>("random"))
        r.updateCategoryItem(cat)
        // The state change is reported only when the source changed the first thumbnail URL. An
        // update that leaves the URL the same sends nothing.
        if (cat.items[0].thumbnailUrl != p) {
            val change = CategoryStateChange("random")
            change.isChanged = true
            this.onCategoryStateChanged(change)
        }
    }

    // Creates the Recent category item if it is missing
    private fun ensureRecentCategory() {
        if (this.getCategoryItem("recent") != null) {
            return
        }

        // On tablet or mobile the new item is neither stored nor published, so the call has no
        // effect there.
        val cat = CategoryItem("recent", Localizer.translate("Recent"))
        cat.items.clear()
        if (!Devices.isTabletOrMobile()) {
            cat.isLoading = true
        }

        if (!Devices.isTabletOrMobile()) {
            this.categoryItemsById[cat.id] = cat
            val list = checkNotNull(this.categoryItemsEvent.value)
            list.add(cat)
            // The list is re-sorted so the new recent entry takes its place from categoryOrder
            // instead of staying at the end.
            this.categoryItemsEvent.value = sortCategories(list)
        }
    }

    /**
     * Starts a task reloading the items of the category.
     *
     * @return the started task, or null if the category item is missing
     */
    private fun startReloadTask(categoryId: String): Task? {
        val categoryItem = this.getCategoryItem(categoryId)
        if (DebugFlags.isDebug && categoryItem == null) {
            throw IllegalStateException("Category item missing")
        } else if (categoryItem == null) {
            CrashReporter.recordException(IllegalStateException("Category item missing"))
            return null
        } else {
            val task: CoroutineTask = object : CoroutineTask(App.backgroundDispatcher) {
                private var stateChange: CategoryStateChange? = null

                // Runs on the background dispatcher and only loads data. All changes to the shared
                // maps and the published list wait for doFinish.
                override fun doRun() {
                    Log2.i(this@ViewItemRepository.logTag, "startReloadTask: doRun")
                    val loadedItems =
                        this@ViewItemRepository.loadCategoryItems(categoryId) ?: return
                    Log2.i(
                        this@ViewItemRepository.logTag,
                        "startReloadTask: " + loadedItems.size + " items loaded in category " + categoryId
                    )
                    this.stateChange = CategoryStateChange(categoryId)
                    // The empty flag is set from the load result only for categories other than
                    // author. isChanged is set whenever that flag ends up false.
                    if ("author" != categoryItem.id) {
                        this.stateChange!!.isEmpty = (loadedItems.isEmpty())
                    }
                    if (!this.stateChange!!.isEmpty) {
                        this.stateChange!!.isChanged = true
                    }
                }

                override fun doFinish(e: TaskEvent) {
                    val change = this.stateChange
                    // A null stateChange means doRun returned early because the category has no
                    // loader, so nothing is updated.
                    if (change == null) {
                        return
                    }

                    categoryItem.isLoading = false
                    // A copy with its items cleared is rebuilt from the source. The published list
                    // and the index then point to a new object, not to the one the task captured.
                    val newViewItem = categoryItem.copy()
                    newViewItem.items.clear()
                    this@ViewItemRepository.updateCategoryViewItem(newViewItem)
                    this@ViewItemRepository.categoryItemsById.put(categoryId, newViewItem)
                    // Example: 3 rebuilt items make the category expandable, while 2 or fewer do
                    // not.
                    newViewItem.isExpandable = newViewItem.items.size > 2

                    val list = this@ViewItemRepository.categoryItemsEvent.value
                    if (list == null) {
                        return
                    }
                    if (!change.isEmpty) {
                        var index = list.indexOfFirst { it.id == categoryId }
                        if (index != -1) {
                            list[index] = newViewItem
                        }
                    } else {
                        this@ViewItemRepository.categoryItemsById.remove(categoryId)
                        // Removal uses the captured original item, which is the object the
                        // published list held when the task started.
                        list.remove(categoryItem)
                    }
                    this@ViewItemRepository.onCategoryStateChanged(change)
                }
            }
            task.start()
            return task
        }
    }


    private fun updateCategoryViewItem(categoryViewItem: CategoryItem) {
        ThreadChecks.assertThread()
        Log2.i(this.logTag, "updateCategoryViewItem: " + categoryViewItem.id)
        if (categoryViewItem.id == "author") {
            val authorCategory = this.getCategoryRepo<AuthorCategory?>("author")
            if (authorCategory != null) {
                authorCategory.updateCategory(categoryViewItem)
            }
        } else if (categoryViewItem.id == "recent") {
            val recentCategory = checkNotNull(this.getCategoryRepo<RecentCategory?>("recent"))

            // With no recent landscapes the item keeps the empty items its caller cleared.
            if (recentCategory.getLandscapeList().isEmpty()) {
                return
            }

            recentCategory.updateCategory(categoryViewItem)
            if (this.pritaVanParams.locationId == null) {
                return
            }

            // The item for the landscape the current location resolves to is marked selected. The
            // code sets isSelected and never clears it.
            val selectedLandscapeId = this.pritaVanParams.locationId?.let { YoModel.landscapeManager.findLandscapeIdForLocationId(it) }
            val item = categoryViewItem.items.firstOrNull {
                it.landscapeId == selectedLandscapeId
            }
            if (item != null) {
                item.isSelected = true
            }
        } else {
            CrashReporter.recordException(Exception("reloadCategoryItems NOT implemented for " + categoryViewItem.id))
        }
    }

    private fun onNativeLandscapeChanged(e: ItemChangeEvent) {
        val item = e.item

        val category = (this.categoryItemsById["native"] ?: return)

        // Matching is by landscapeId among native items only. The event sent out carries the
        // native category's own index and item, not the incoming ones.
        val i = category.items.indexOfFirst { it.isNative && it.landscapeId == item.landscapeId }
        if (i != -1) {
            this.changeEvent.dispatch(
                ItemChangeEvent(
                    i,
                    category.items[i],
                    e.updated,
                    e.removed
                )
            )
        }
    }

    private fun applyLandscapeChange(ev: ItemChangeEvent) {
        // updated takes precedence over removed when both are set. The event is dispatched in
        // either case, even when no matching category or item was found.
        if (ev.updated) {
            val category = this.categoryItemsById[ev.getCategoryId()]
            if (category != null) {
                val i = category.items.indexOfFirst { it.landscapeId == ev.item.landscapeId }
                if (i != -1) {
                    category.items[i] = ev.item
                }
            }
        } else if (ev.removed) {
            val category = this.categoryItemsById[ev.getCategoryId()]
            if (category != null) {
                val i = category.items.indexOfFirst { it.landscapeId == ev.item.landscapeId }
                if (i != -1) {
                    category.items.removeAt(i)
                }
            }
        }

        this.changeEvent.dispatch(ev)
    }

    private fun registerCategory(
        owner: String,
        repository: CategorySource,
        enable: Boolean
    ) {
        // The source is always registered, while enable only decides whether loadItems composes
        // it.
        this.categoryRepos[owner] = repository
        if (enable) {
            this.categoryOrder.add(owner)
        }
    }

    private fun createRandomItem(localId: String): LandscapeItem {
        val item = LandscapeItem("random", localId)
        // The thumbnail is resolved from the server short id parsed out of the local id. The item
        // is marked not local.
        val remoteId = LandscapeServer.parseShortId(localId)
        item.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(remoteId)
        item.isLocal = false
        item.shortId = remoteId
        return item
    }

    private fun findLandscapeItem(
        list: List<LandscapeItem>,
        id: String,
        predicate: (LandscapeItem) -> Boolean
    ): LandscapeItem? {
        return list.firstOrNull {
            it.landscapeId == id && predicate.invoke(it)
        }
    }

    /**
     * The cast is unchecked. A source registered under a different type fails only where the
     * caller uses the result as T.
     */
    private fun <T> getCategoryRepo(owner: String): T? {
        @Suppress("UNCHECKED_CAST")
        return this.categoryRepos[owner] as T
    }
}
