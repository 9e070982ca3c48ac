/*
 * Keeps the list of recently opened landscapes from the "recent" repository and serves it as the
 * "Recent" category. composeItemList first adds an empty category with a message, and
 * updateCategory later fills it from recentLandscapes. loadItems replaces that list, while
 * insertItem, updateItem and deleteRecentLandscape change it in place. organizerParams must be set
 * before any item is refreshed, and removals and reloads report the item's position through
 * changeEvent.
 */
package app.viewitems

import app.common.App
import app.common.Log2
import app.diagnostics.CrashReporter
import app.landscape3.LandscapeRepository2
import app.landscape3.PageFactory
import app.pritavan.CategoryItem
import app.pritavan.ItemChangeEvent
import app.pritavan.LandscapeItem
import app.locale.Localizer
import app.util.ThreadChecks
import app.view.LocationParams
import rs.lib.mp.event.Signal
import rs.lib.mp.task.ResultTask
import rs.lib.mp.task.Task

object RecentCategory : CategorySource {

    /**
     * refreshRecent reads its locationId, so calling loadItems, insertItem or updateItem before
     * this is assigned throws.
     */
    lateinit var organizerParams: LocationParams

    /**
     * Created on first use and kept for the object's lifetime; nothing here resets it.
     */
    private val recentStorage: LandscapeRepository2 by lazy {
        PageFactory.createPage("recent")
    }

    val changeEvent = Signal<ItemChangeEvent>()

    private val recentLandscapes = ArrayList<LandscapeItem>()

    /**
     * Returns the live list, not a copy, so changes made by callers alter the category's data
     * directly.
     */
    fun getLandscapeList():MutableList<LandscapeItem> {
        return recentLandscapes
    }

    /**
     * Every recent item is deletable and no longer loading; isCurrent is true only when its id
     * equals the organizer's locationId.
     */
    private fun refreshRecent(item: LandscapeItem) {
        item.isDeletable = true
        item.isLoading = false
        item.isCurrent = item.id == organizerParams.locationId
    }

    /**
     * Always appends one category with no items and showMessage set; updateCategory replaces both
     * later.
     */
    override fun composeItemList(list: MutableList<CategoryItem>):MutableList<CategoryItem> {
        val categoryViewItem = CategoryItem(
            "recent", Localizer.translate("Recent")
        )
        categoryViewItem.items.clear()
        categoryViewItem.showMessage = true
        list.add(categoryViewItem)
        return list
    }

    // Deletes the item: ViewItemRepository.removeItem, the organizer's delete request, runs this.
    fun canDelete(item: LandscapeItem): Boolean {
        return recentStorage.removeItem(item)
    }

    /**
     * Main thread only. The index is read before the task starts and is the one sent in the
     * removed event. The list changes and the event fires only on success, while the callback
     * always gets the result.
     */
    fun deleteRecentLandscape(landscapeItem: LandscapeItem, callback: (Boolean) -> Unit) {
        ThreadChecks.assertMainThread()
        val index = recentLandscapes.indexOf(landscapeItem)
        val task =
            DeleteImportedTask(
                landscapeItem
            )
        task.onFinishSignal.addLambda {
            val deleted = task.result
            Log2.write(
                tag = "ImportedLandscapeRepository", text = "deleteLandscape: ${landscapeItem.toString()} deleted ${deleted}")
            if (deleted) {
                recentLandscapes.remove(landscapeItem)
                changeEvent.dispatch(ItemChangeEvent.removed(index, landscapeItem))
            }
            callback(deleted)
        }
        task.start()
    }

    /**
     * Gives the category a copy of the list, so later insertions or removals don't change it until
     * this runs again.
     */
    fun updateCategory(categoryViewItem: CategoryItem) {
        categoryViewItem.showMessage = false
        categoryViewItem.items = ArrayList(recentLandscapes)
    }


    fun isLandscapeStored(landscapeId: String): Boolean {
        return recentStorage.containsLandscape(landscapeId)
    }

    /**
     * Replaces the whole list with what the repository returns, refreshing each item's flags
     * first; for example, 3 stored items leave recentLandscapes with exactly those 3 in repository
     * order.
     */
    fun loadItems(): List<LandscapeItem> {
        val startTime = App.timeMillis
        val items = ArrayList<LandscapeItem>()
        items.addAll(recentStorage.loadItems())
        for (item in items) {
            refreshRecent(item)
        }
        recentLandscapes.clear()
        recentLandscapes.addAll(items)

        CrashReporter.setIntKey("recentLandscapesCount", items.size)

        Log2.write("ImportedLandscapeRepository",
            "loadInfoAndViewItems: finished with ${items.size} items in ${App.timeMillis - startTime} ms"
        )
        return items
    }


    /**
     * A landscape just opened goes first in the category.
     */
    fun insertItem(item: LandscapeItem) {
        // Refreshes the item's flags first, then puts it at index 0 without dispatching
        // changeEvent.
        refreshRecent(item)
        recentLandscapes.add(0, item)
    }

    fun updateItem(item: LandscapeItem) {
        // Ids not in the list are ignored. The reloaded item takes the item's slot when it arrives.
        val index = recentLandscapes.indexOfFirst { it.id == item.id }
        if (index < 0) return
        // The callback searches again by id because the list may change before the load finishes.
        // A missing id ends it silently; otherwise the new item takes that slot and its index is
        // dispatched.
        recentStorage.loadViewItemInfo(item) { newItem ->
            val index = recentLandscapes.indexOfFirst { it.id == item.id }
            if (index < 0) return@loadViewItemInfo
            recentLandscapes[index] = newItem
            refreshRecent(newItem)
            changeEvent.dispatch(ItemChangeEvent.updated(index, newItem))
        }
    }


    /**
     * result is false until doRun gets true from the repository removal; deleteRecentLandscape
     * reads it when the task finishes.
     */
    class DeleteImportedTask(private val landscapeItem: LandscapeItem): ResultTask<Boolean>() {

        override var result: Boolean = false

        override fun doRun() {
            result = recentStorage.removeItem(landscapeItem)
        }
    }
}
