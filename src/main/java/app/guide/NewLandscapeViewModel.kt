/*
 * Builds the list of new landscapes and new landscape groups from the showcase model and publishes
 * it through the categories signal. It also remembers what was listed, so those entries can be
 * marked as notified later. loadItems composes the list right away, or after the showcase database
 * has been read. composeItemList stores the listed items and groups in pendingUpdate.
 * onGuideFinish with cancelled false clears the notification flag, marks each stored landscape and
 * group as notified, and drops the stored set. A cancelled finish leaves the stored set in place.
 */
package app.guide

import androidx.lifecycle.ViewModel
import app.common.AppContext
import app.log.Logger
import app.pritavan.CategoryItem
import app.pritavan.LandscapeItem
import app.locale.Localizer
import rs.lib.mp.event.ValueSignal
import app.viewitems.ShowcaseViewItemRepository
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.showcase.GroupModel
import yo.lib.mp.model.landscape.showcase.ShowcaseLandscapeModel
import yo.lib.mp.model.options.GeneralSettings

class NewLandscapeViewModel : ViewModel() {

    @JvmField
    val categories = ValueSignal<List<CategoryItem>?>(null)
    @JvmField
    val selectedItem = ValueSignal<LandscapeItem?>(null)
    /**
     * Replaced only by a compose that found something; a compose that finds nothing keeps the
     * earlier set.
     */
    private var pendingUpdate: PendingUpdates? = null

    // Items and groups to be marked as notified once the guide completes
    private class PendingUpdates {
        val landscapeItems: MutableList<LandscapeItem> = mutableListOf()
        val groups: MutableList<GroupModel> = mutableListOf<GroupModel>()

        fun isEmpty(): Boolean {
            return landscapeItems.isEmpty() && groups.isEmpty()
        }
    }

    /**
     * A landscape counts only when its resolved photo id has a LandscapeInfo that is new and not
     * yet notified. Its item is built under the "newww" category.
     */
    private fun collectNewLandscapes(model: GroupModel, call: (LandscapeItem) -> Unit) {
        model.serverModel.landscapes.forEach { landscape ->
            val landscapeId = LandscapeServer.resolvePhotoLandscapeId(landscape.id.toString())
            val info: LandscapeInfo? = LandscapeInfoCollection.getOrNull(landscapeId)
            if (info != null && info.isNew && !info.isNotified) {
                val item = ShowcaseViewItemRepository.createItemFor("newww", landscape)
                call(item)
            }
        }
    }

    /**
     * Deduplicates by list contains across all groups, so a landscape that appears in two groups
     * is listed once.
     */
    private fun addIfAbsent(itemsToUpdate: PendingUpdates, newItems: MutableList<LandscapeItem>, item: LandscapeItem) {
        if (itemsToUpdate.landscapeItems.contains(item)) return
        newItems.add(item)
        itemsToUpdate.landscapeItems.add(item)
    }

    /**
     * A group that is new, not notified and has landscapes becomes its own category with all of
     * its landscapes. Any other group adds only its new, not-notified landscapes to the shared
     * "newww" category. Example: group A is new with 3 landscapes, and group B is old with 2 new
     * landscapes. The result is ["newww" with B's 2, A with 3].
     */
    fun composeItemList(): List<CategoryItem> {
        val startTime = System.currentTimeMillis()
        val categories = mutableListOf<CategoryItem>()
        val landscapesCategory = CategoryItem("newww", Localizer.get("Landscapes"))
        landscapesCategory.items = mutableListOf()
        val model = YoModel.showcaseRepo.showcaseModel
        val itemsToUpdate = PendingUpdates()
        Logger.log("NewLandscapeViewModel", String.format("composeItemList: processing %d groups", model.groups.size))
        for (i in model.groups.indices) {
            val group = model.groups[i]
            val local = group.localModel
            val groupId = group.groupId.toString()
            if (local.isNew && !local.isNotified && group.serverModel.landscapes.isNotEmpty()) {
                val category = CategoryItem(groupId, Localizer.get(group.serverModel.name))
                category.items.clear()
                val items = toLandscapeItems(groupId, group.serverModel.landscapes)
                category.items.addAll(items)
                categories.add(category)
                itemsToUpdate.groups.add(group)
            } else {
                val items = mutableListOf<LandscapeItem>()
                collectNewLandscapes(group) { item -> addIfAbsent(itemsToUpdate, items, item) }
                if (items.isNotEmpty()) {
                    landscapesCategory.items.addAll(items)
                }
            }
        }

        if (landscapesCategory.items.isNotEmpty()) {
            // The shared category goes first, and only when it is non-empty.
            categories.add(0, landscapesCategory)
        }
        val finishTime = System.currentTimeMillis()
        Logger.log("NewLandscapeViewModel", String.format("composeItemList: finished in %d ms, landscapes=%d, categories %d", finishTime - startTime, landscapesCategory.items.size, categories.size))
        if (!itemsToUpdate.isEmpty()) {
            pendingUpdate = itemsToUpdate
        }

        return categories
    }


    /**
     * If the first category is "newww" and another category follows, the id comes from the second
     * category. Example: ["newww", A] gives A's first landscape, while ["newww"] alone gives its
     * own first landscape. items[0] relies on composeItemList adding only non-empty categories.
     */
    fun getFirstLandscapeId(): String? {
        val list = categories.get() ?: return null
        if (list.isEmpty()) {
            return null
        }
        return list.first().let { item ->
            if (item.id == "newww" && list.size != 1) {
                list[1].items[0].landscapeId
            } else {
                item.items[0].landscapeId
            }
        }
    }

    /** The same as [loadItems], as the screen calls it. */
    fun load() = loadItems()

    fun loadItems() {
        val repo =  YoModel.showcaseRepo
        // If the showcase is already loaded, the list is composed synchronously. Otherwise the
        // read starts and a one-shot listener composes the list when the read finishes.
        if (repo.showcaseModel.isLoaded()) {
            categories.set(composeItemList())
        } else {
            repo.readShowcaseDatabase()
            repo.onReadShowcaseFinished.once {
                categories.set(composeItemList())
            }
        }
    }

    fun onGuideFinish(cancelled: Boolean) {
        Logger.log("NewLandscapeViewModel", String.format("onGuideFinish: cancelled=%b", cancelled))
        // The update runs even on cancel. A cancelled finish keeps the notification flag and
        // pendingUpdate, so a later finish can still flush them.
        AppContext.get().update()
        if (cancelled) return
        GeneralSettings.isNewLandscapesNotificationPending = false
        flushPendingUpdates()
    }

    private fun flushPendingUpdates() {
        val pending = pendingUpdate
        if (pending != null) {
            markLandscapesNotified(pending.landscapeItems)
            markGroupsNotified(pending.groups)
            // Cleared after marking, so a second finish marks nothing.
            pendingUpdate = null
        }
    }

    private fun markGroupsNotified(groups: List<GroupModel>) {
        if (groups.isEmpty()) return
        val startTime = System.currentTimeMillis()
        val showcaseRepo =  YoModel.showcaseRepo
        val model = showcaseRepo.showcaseModel
        // Marks a group only if its id still appears in the current model. The labelled continue
        // stops the search at the first match, and groups no longer present are skipped.
        paramLoop@ for (i in groups.indices) {
            val param = groups[i]
            for (j in 0 until model.groups.size) {
                if (model.groups[j].groupId == param.groupId) {
                    param.localModel.isNotified = true
                    continue@paramLoop
                }
            }
        }
        val dt = System.currentTimeMillis() - startTime
        Logger.log("NewLandscapeViewModel", String.format("updateGroups: items %d in %d ms", groups.size, dt))
        // The repository is written once, after all groups are marked.
        showcaseRepo.writeAsync()
    }

    private fun markLandscapesNotified(landscapes: List<LandscapeItem>) {
        if (landscapes.isEmpty()) return
        val startTime = System.currentTimeMillis()
        for (i in landscapes.indices) {
            landscapes[i].let {
                // Landscapes that have no LandscapeInfo are skipped. Each found info is applied
                // right after its flag is set.
                val info = LandscapeInfoCollection.getOrNull(it.landscapeId)
                if (info != null) {
                    info.isNotified = true
                    info.apply()
                }
            }
        }
        Logger.log("NewLandscapeViewModel", String.format("updateLandscapeInfos: items %d in %d ms", landscapes.size, System.currentTimeMillis() - startTime))
    }

    fun selectLandscape(landscapeItem: LandscapeItem) {
        selectedItem.set(landscapeItem)
    }

    companion object {
        /**
         * Builds one item per landscape under the given category id, in the order of the list.
         */
        private fun toLandscapeItems(categoryId: String, landscapes: List<ShowcaseLandscapeModel>): List<LandscapeItem> {
            val list = ArrayList<LandscapeItem>()
            for (i in landscapes.indices) {
                val landscape: ShowcaseLandscapeModel = landscapes[i]
                val item: LandscapeItem = ShowcaseViewItemRepository.createItemFor(categoryId, landscape)
                list.add(item)
            }
            return list
        }
    }

}
