/*
 * Keeps the user's own landscapes for the organizer. loadItems fills an ordered list and an id map
 * from the "author" repository on a background thread, and main-thread methods insert, reload and
 * delete entries in them. Both collections are guarded by locking on the list, and every entry
 * passes through registerItem before it can be found by id. composeItemList picks one of three
 * category layouts from storage availability and the current location's manifest, and
 * updateCategory fills a category from a snapshot of the list. Deletions and reloads report the
 * item's list position through majorChangeEvent.
 */
package app.viewitems

import app.common.App
import app.common.DebugFlags
import app.common.Log2
import app.diagnostics.CrashReporter
import app.globals.SafStorage
import app.landscape3.FileLandscapeRepository
import app.landscape3.LandscapeRepository2
import app.landscape3.PageFactory
import app.pritavan.CategoryItem
import app.pritavan.ItemChangeEvent
import app.pritavan.LandscapeItem
import app.pritavan.LandscapeItemFactory
import app.locale.Localizer
import app.util.ThreadChecks
import app.view.LocationParams
import rs.lib.mp.event.Signal
import rs.lib.mp.task.ResultTask
import rs.lib.mp.task.Task
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier

object AuthorCategory : CategorySource {
    /**
     * Holds the repository built by the storage getter; the storage-change listener in init sets
     * it back to null, so the next access builds a new one.
     */
    private var cachedStorage: LandscapeRepository2? = null
    /**
     * Receives removed events from deleteLandscape and updated events from updateItem, each
     * carrying the item's index in the list.
     */
    val majorChangeEvent = Signal<ItemChangeEvent>()
    /**
     * Its locationId decides which item is marked current and which landscape composeItemList
     * checks for a manifest; readOnly turns off adding, editing and item display in
     * updateCategory.
     */
    var params: LocationParams = LocationParams()

    /**
     * Maps ids to the same objects held in landscapes; registerItem is the only code that adds to
     * it and deleteLandscape the only code that removes from it, one id at a time.
     */
    private val landscapesById = HashMap<String, LandscapeItem>()

    /**
     * Display order of the author landscapes; it is read and written only inside
     * synchronized(landscapes), which also guards landscapesById.
     */
    private val landscapes = ArrayList<LandscapeItem>()

    /**
     * Built only when composeItemList has found a manifest for params.locationId, so both
     * checkNotNull calls hold unless the location or its info changes in between; otherwise they
     * throw IllegalStateException.
     */
    private fun createLandscapesCategory(): CategoryItem {
        val categoryViewItem = CategoryItem(
            "author", Localizer.translate("My landscapes")
        )
        categoryViewItem.visible = true
        categoryViewItem.addEnabled = false
        categoryViewItem.canEdit = false
        categoryViewItem.showFooter = false
        categoryViewItem.items = ArrayList()

        val locationId = checkNotNull(params.locationId)
        val landscapeInfo = checkNotNull(LandscapeInfoCollection.getOrNull(locationId))
        // The category ends with three items: this one for the current location's landscape info,
        // then two from the factory with ids "0" and "1".
        categoryViewItem.items.add(FileLandscapeRepository.createItem("author", landscapeInfo))

        // add 2 generated items
        for (i in 0 until 2) {
            categoryViewItem.items.add(LandscapeItemFactory.create("author", i.toString()))
        }

        return categoryViewItem
    }

    /**
     * Used when storage is unavailable: adding and editing are enabled, but the item list is
     * hidden.
     */
    private fun createEmptyCategory(): CategoryItem {
        val categoryViewItem = CategoryItem(
            "author", Localizer.translate("My landscapes")
        )
        categoryViewItem.visible = true
        categoryViewItem.addEnabled = true
        categoryViewItem.canEdit = true
        categoryViewItem.showFooter = false
        categoryViewItem.showItems = false
        return categoryViewItem
    }

    /**
     * Used when storage is available but params.locationId has no stored landscape with a
     * manifest; only showMessage is set, and the other flags keep CategoryItem's defaults.
     */
    private fun createNoPermissionCategory(): CategoryItem {
        val categoryViewItem = CategoryItem(
            "author", Localizer.translate("My landscapes")
        )
        categoryViewItem.showMessage = true

        return categoryViewItem
    }

    /**
     * Creates the "author" page on first access and reuses it until a major storage change clears
     * cachedStorage; the local copy lets the nullable field be returned as non-null.
     */
    private val storage: LandscapeRepository2
        get() {
            var value = cachedStorage
            if (value == null) {
                value = PageFactory.createPage("author")
                cachedStorage = value
            }
            return value
        }

    /**
     * Returns true only when the id is non-null, the storage contains it, and its LandscapeInfo
     * exists with hasManifest set; for example, a stored id with no info entry gives false.
     */
    private fun hasManifest(landscapeId: String?): Boolean {
        if (landscapeId == null) return false
        if (!isLandscapeStored(landscapeId)) {
            return false
        }
        val landscapeInfo: LandscapeInfo? = LandscapeInfoCollection.getOrNull(landscapeId)
        return landscapeInfo?.hasManifest ?: false
    }

    /**
     * Registered once, when the object is first used; dropping the cached repository makes the
     * next storage access rebuild it through PageFactory.
     */
    init {
        LandscapeStorageNotifier.onMajorChange.addLambda { _ ->
            Log2.write("AuthorLandscapeRepository", "loadInfoAndViewItems: onMajorChange")
            cachedStorage = null
        }
    }

    /**
     * Appends exactly one "author" category to the given list and returns that same list. Storage
     * unavailable gives the empty layout; storage available with a manifest for the location gives
     * the three-item layout; storage available without one gives the message layout.
     */
    override fun composeItemList(list: MutableList<CategoryItem>):MutableList<CategoryItem> {
        val hasPermissions = storage.isAvailable()
        Log2.write("AuthorLandscapeRepository", "composeItemList: hasStoragePermissions=${hasPermissions}")
        val authorCategory: CategoryItem =
            if (hasPermissions) {
                val hasActualLocation = hasManifest(params.locationId)
                if (hasActualLocation) {
                    createLandscapesCategory()
                } else {
                    createNoPermissionCategory()
                }
            } else {
                createEmptyCategory()
            }
        list.add(authorCategory)
        return list
    }

    // Deletes the item: ViewItemRepository.removeItem, the organizer's delete request, runs this.
    fun canDelete(item: LandscapeItem): Boolean {
        return storage.removeItem(item)
    }

    /**
     * Main thread only. The index is taken before the task starts and is the one reported in the
     * removed event, even if the list changed while the task ran. The item leaves both collections
     * and the event fires only when removal succeeded, but the callback gets the result either
     * way.
     */
    fun deleteLandscape(landscapeItem: LandscapeItem, callback: (Boolean) -> Unit) {
        ThreadChecks.assertMainThread()
        val index = synchronized(landscapes) { landscapes.indexOf(landscapeItem) }
        val task = DeleteLandscapeTask(landscapeItem)
        task.onFinishSignal.addLambdaPersistent {
            val deleted = task.result
            Log2.write("AuthorLandscapeRepository", "deleteLandscape: ${landscapeItem.toString()} deleted ${deleted}")
            if (deleted) {
                synchronized(landscapes) {
                    landscapesById.remove(landscapeItem.id)
                    landscapes.remove(landscapeItem)
                }
                majorChangeEvent.dispatch(ItemChangeEvent.removed(index, landscapeItem))
            }
            callback(deleted)
        }
        task.start()
    }

    /**
     * Fills the category from a snapshot of the list, so later list changes don't alter it. When
     * SAF is unavailable and storage is available, canEdit is turned off. addEnabled is then set
     * true again, and the last readOnly check runs after that reset, so readOnly=true always ends
     * with addEnabled, showItems and canEdit false.
     */
    fun updateCategory(categoryViewItem: CategoryItem) {
        categoryViewItem.visible = true
        categoryViewItem.showMessage = false
        val list = synchronized(landscapes) { ArrayList(landscapes) }
        categoryViewItem.items = ArrayList(list)
        categoryViewItem.showItems = list.isNotEmpty()
        categoryViewItem.canEdit = true
        categoryViewItem.addEnabled = true
        if (params.readOnly) {
            categoryViewItem.addEnabled = false
            categoryViewItem.showItems = false
            categoryViewItem.canEdit = false
        }

        if (!SafStorage.isSafAvailable()) {
            val hasPermission = storage.isAvailable()
            if (hasPermission) {
                categoryViewItem.canEdit = false
            }
        }


        // Marks the item whose id equals the location id as current; the snapshot holds the same
        // objects as the list, so the mark is visible through both.
        if (params.locationId != null) {
            val item = list.firstOrNull { it.id == params.locationId }
            if (item != null) item.isCurrent = true
        }
        categoryViewItem.addEnabled = true
        if (params.readOnly) {
            categoryViewItem.addEnabled = false
            categoryViewItem.showItems = false
            categoryViewItem.canEdit = false
        }
    }

    /**
     * Main thread only; returns null for ids never registered.
     */
    fun getLandscape(landscapeId: String): LandscapeItem? {
        ThreadChecks.assertMainThread()
        return synchronized(landscapes) { landscapesById.get(landscapeId) }
    }

    fun isLandscapeStored(landscapeId: String): Boolean {
        return storage.containsLandscape(landscapeId)
    }

    /**
     * Must run on a background thread. Items are registered into the id map before the list is
     * replaced, in two separate locked sections, so between them getLandscape can find an id that
     * the list does not yet hold.
     */
    fun loadItems(): List<LandscapeItem> {
        ThreadChecks.assertBackgroundThread()
        val startTime = App.timeMillis
        val landscapeItems = ArrayList<LandscapeItem>()
        val items = storage.loadItems()
        landscapeItems.addAll(items)
        synchronized(landscapes) {
            for (item in landscapeItems) {
                registerItem(item)
            }
        }

        CrashReporter.setIntKey("authorLandscapesCount", landscapeItems.size)

        synchronized(landscapes) {
            landscapes.clear()
            landscapes.addAll(landscapeItems)
        }

        Log2.write(
            "AuthorLandscapeRepository",
            "loadInfoAndViewItems: finished with ${landscapeItems.size} items in ${App.timeMillis - startTime} ms"
        )
        return landscapeItems
    }

    /**
     * A landscape the user has just made goes first in the category.
     */
    fun insertItem(item: LandscapeItem) {
        // Main thread only. Registers the item and puts it at index 0, shifting every other entry
        // up by one, without dispatching majorChangeEvent.
        ThreadChecks.assertMainThread()
        synchronized(landscapes) {
            landscapes.add(0, item)
            registerItem(item)
        }
    }

    fun updateItem(item: LandscapeItem) {
        ThreadChecks.assertMainThread()
        // Ids not in the list are ignored. The reloaded item takes the item's slot when it arrives.
        val index = synchronized(landscapes) { landscapes.indexOfFirst { it.id == item.id } }
        if (index < 0) return
        // The load completes later, so the callback looks the id up again. If the item was deleted
        // meanwhile, it stops without an event; if the item moved, it is replaced at its new
        // index, and that index is the one dispatched.
        storage.loadViewItemInfo(item) { newItem ->
            val index = synchronized(landscapes) {
                val i = landscapes.indexOfFirst { it.id == item.id }
                if (i >= 0) {
                    landscapes[i] = newItem
                    registerItem(newItem)
                }
                i
            }
            if (index < 0) return@loadViewItemInfo
            majorChangeEvent.dispatch(ItemChangeEvent.updated(index, newItem))
        }
    }

    /**
     * Callers hold the landscapes lock. Read-only items become non-deletable, hasName needs both
     * DebugFlags.sessionClosed and a non-empty name, and isCurrent is recomputed from
     * params.locationId, so a reloaded item gets fresh flags.
     */
    private fun registerItem(item: LandscapeItem) {
        item.isLoading = false

        item.isDeletable = !item.isReadOnly
        item.hasName = DebugFlags.sessionClosed && !item.name.isNullOrEmpty()

        item.isCurrent = item.id == params.locationId

        landscapesById.put(item.id, item)
    }

    /**
     * Runs storage.removeItem as a task; result stays false unless the removal returns true, and
     * deleteLandscape reads it once the task finishes.
     */
    class DeleteLandscapeTask(private val landscapeItem: LandscapeItem): ResultTask<Boolean>() {

        override var result: Boolean = false

        override fun doRun() {
            result = storage.removeItem(landscapeItem)
        }
    }

}
