/*
 * Builds the list of showcase categories and publishes it through resultEvent as a Resource that
 * goes from idle to loading and then to success or error. loadMore drives the flow: it waits for a
 * showcase update that is already running, reuses a showcase model that is already loaded, or
 * reads the database first. Each path ends in a prepare task. Its doRun turns the showcase groups
 * into CategoryItems on a worker thread, and its doFinish filters the landscapes, sets their lock
 * flags and publishes the result on the main thread. A change in the license's unlimited flag
 * starts the load again, and dispose detaches the license listener.
 */
package app.viewitems

import app.common.App
import app.common.Log2
import app.diagnostics.CrashReporter
import app.pritavan.CategoryItem
import app.pritavan.LandscapeItem
import app.locale.Localizer
import app.data.result.Resource
import app.util.ThreadChecks
import rs.lib.mp.event.ValueSignal
import rs.lib.mp.task.ResultTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.landscape.showcase.GroupModel
import yo.lib.mp.model.landscape.showcase.ShowcaseLandscapeModel
import yo.lib.mp.model.landscape.showcase.ShowcaseModel
import yo.lib.mp.model.options.DebugOptions

class ShowcaseViewItemRepository : CategorySource {
    /**
     * Holds the only load state: loadMore checks it to avoid overlapping loads, and
     * composeItemList reads its data.
     */
    val resultEvent = ValueSignal<Resource<List<CategoryItem>>>(Resource.idle())

    /**
     * Cached copy of the unlimited flag, so onLicenseChange reloads only when the flag actually
     * flips; createItem also reads it.
     */
    private var unlimited = YoModel.licenseManager.isUnlimited
    /**
     * Kept in a field so dispose can remove the same listener instance that init added.
     */
    private val licenseListener: (Any?) -> Unit = { onLicenseChange() }

    private var items: List<CategoryItem> = ArrayList<CategoryItem>()

    init {
        YoModel.licenseManager.onChange.add(licenseListener)
    }

    /**
     * Reloads only when the license changes between limited and unlimited, so that lock flags are
     * rebuilt for the new state.
     */
    private fun onLicenseChange() {
        Log2.i("PritaVan::ShowcaseViewItemRepository", "onLicenseChange")
        val unlimitedNow = YoModel.licenseManager.isUnlimited
        if (unlimitedNow != unlimited) {
            unlimited = unlimitedNow
            loadMore()
        }
    }

    /**
     * Runs once after a showcase update finishes; an unloaded model is published as an error with
     * no data, otherwise the list is rebuilt from the updated model.
     */
    private fun handleUpdateTaskFinished() {
        val repository = YoModel.showcaseRepo
        val showcaseModel = repository.showcaseModel
        val ok = showcaseModel.isLoaded()
        Log2.i("PritaVan::ShowcaseViewItemRepository", "handleUpdateTaskFinished: ok=$ok")
        if (ok) {
            items = emptyList()
        }

        if (!ok) {
            resultEvent.value = Resource.error(null)
            return
        }

        val resultsTask = this.createPrepareTask()
        resultsTask.start()
    }

    /**
     * Appends the published categories to the caller's list. In the idle state it starts a load
     * and returns the list unchanged; while loading or after an error it adds nothing.
     */
    override fun composeItemList(list: MutableList<CategoryItem>): MutableList<CategoryItem> {
        Log2.i("PritaVan::ShowcaseViewItemRepository", "composeItemList")
        if (resultEvent.value.isSuccess()) {
            val resultsList = resultEvent.value.data
            if (resultsList != null) {
                for (categoriItem in resultsList) {
                    list.add(categoriItem)
                }
            }
        } else if (resultEvent.value.isIdle()) {
            loadMore()
        }
        return list
    }

    fun dispose() {
        YoModel.licenseManager.onChange.remove(licenseListener)
        resultEvent.clear()
    }

    /**
     * Update showcase database and produce result.
     */
    fun loadMore() {
        Log2.i("PritaVan::ShowcaseViewItemRepository", "loadMore:")
        // The check of resultEvent and the set that follows are not synchronized, so they must
        // stay on the main thread.
        ThreadChecks.assertMainThread()
        if (resultEvent.value.isLoading()) {
            Log2.i("PritaVan::ShowcaseViewItemRepository", "loadMore: Already loading")
            return
        }
        // Set before any asynchronous work so that a call made while this load is running returns
        // at the isLoading check above.
        resultEvent.value = Resource.loading()
        val repository = checkNotNull(YoModel.showcaseRepo)
        if (repository.isShowcaseLoading()) {
            Log2.i("PritaVan::ShowcaseViewItemRepository", "loadMore: waiting for update task to finish")
            // Registered with once, so the handler runs for this update only and is not stacked
            // across calls.
            repository.onShowcaseLoadFinished.once { handleUpdateTaskFinished() }
        } else {
            if (repository.showcaseModel.isLoaded()) {
                Log2.i("PritaVan::ShowcaseViewItemRepository", "loadMore: preparing result from cache")
                val resultsTask = this.createPrepareTask()
                // The cached model is published first; a fresh load from the server is requested
                // only after the prepare task finishes.
                resultsTask.onFinishSignal.once {
                    repository.requestLoadShowcaseTask()
                }
                resultsTask.start()
            } else {
                Log2.i("PritaVan::ShowcaseViewItemRepository", "loadMore: loading showcase from DB")
                // Registered before readShowcaseDatabase is called below, so the completion of the
                // read cannot be missed.
                repository.onReadShowcaseFinished.once {
                    if (repository.showcaseModel.isLoaded()) {
                        Log2.i("PritaVan::ShowcaseViewItemRepository", "loadMore: preparing result from cache")
                        val resultsTask = this.createPrepareTask()
                        // The cached result is published first; the server update that follows
                        // replaces it through handleUpdateTaskFinished.
                        resultsTask.onFinishSignal.once {
                            repository.requestLoadShowcaseTask()
                            repository.onShowcaseLoadFinished.once { handleUpdateTaskFinished() }
                        }
                        resultsTask.start()
                    } else {
                        Log2.i("PritaVan::ShowcaseViewItemRepository", "loadMore: waiting for update task to finish")
                        // The database gave no usable model, so resultEvent stays in the loading
                        // state until the server update finishes.
                        repository.requestLoadShowcaseTask()
                        repository.onShowcaseLoadFinished.once { handleUpdateTaskFinished() }
                    }
                }
                repository.readShowcaseDatabase()
            }
        }
    }

    /**
     * Recomputes only the lock flags; it throws IllegalStateException if the landscape has no info
     * or server info.
     */
    fun updateLandscapeItem(item: LandscapeItem) {
        updateLockState(item)
    }

    /**
     * Stores the category's new state in its showcase group and marks the group as notified.
     */
    fun updateItem(item: CategoryItem) {
        // item.id must parse as a group id: for example, "create_landscape" or "current" throws
        // NumberFormatException, which is caught and printed, so those items are ignored. An
        // unknown group id returns without writing anything.
        ThreadChecks.assertMainThread()
        val showcaseModel = YoModel.showcaseRepo.showcaseModel
        try {
            val groupId = item.id.toLong()
            val model = showcaseModel.groups.firstOrNull { it.groupId == groupId } ?: return
            model.localModel.isNew = item.isNew
            model.localModel.isNotified = true
            YoModel.showcaseRepo.writeGroupAsync(model)
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }

    /**
     * A category counts as new only if its local flag is set and its timestamp age is below
     * getNewThreshold; an old group keeps isNew false even when localModel.isNew is true.
     */
    private fun createItem(model: GroupModel): CategoryItem {
        val firstProp = "13" == model.groupId.toString() && !YoModel.isSberDevice

        val serverModel = model.serverModel
        val localModel = model.localModel

        val item = CategoryItem("${model.groupId.toString()}", Localizer.localize(serverModel.name))
        item.isShowcase = true
        item.isPremium = serverModel.isPremium
        val now = App.currentTimeMillis()
        val diff = now - localModel.timestamp
        val isNew = diff < getNewThreshold() && localModel.isNew
        item.isNew = isNew
        if (isNew) {
            item.newAge = diff
        }
        val landscapes = ArrayList<LandscapeItem>()
        // Forces landscapes unlocked in debug or unlimited mode. For landscapes that keep their
        // server info, updateCategoryLandscapes later sets the flag again through updateLockState.
        val lockingDisabled = DebugOptions.isLandscapesLockingDisabled
        val n = serverModel.landscapes.size
        for (i in 0 until n) {
            val landscapeModel = serverModel.landscapes[i]
            val landscape = createItemFor(item.id, landscapeModel)
            if (lockingDisabled || unlimited) {
                landscape.isLocked = false
            }
            landscapes.add(landscape)
        }
        item.landscapes = landscapes
        item.isFeatured = firstProp
        return item
    }

    /**
     * Mutates the categories in place and returns the same list. A landscape without LandscapeInfo
     * or without server info is dropped, and only the first case of each kind is reported in each
     * call, so a large gap produces at most two reports.
     */
    private fun updateCategoryLandscapes(list: List<CategoryItem>) : List<CategoryItem> {
        ThreadChecks.assertMainThread()
        val started = App.currentTimeMillis()
        var reported = false
        var reported2 = false
        for (category in list) {
            val items = category.landscapes
            val newItems = ArrayList<LandscapeItem>()
            for (item in items) {
                val info = LandscapeInfoCollection.getOrNull(item.landscapeId)
                var ok = true
                if (info == null) {
                    if (!reported) {
                        val report = RuntimeException(
                                "LandscapeInfo missing for ${item.landscapeId}")
                        CrashReporter.recordException(report)
                        reported = true
                    }
                    ok = false
                } else {
                    val serverInfo = info.serverInfo
                    if (serverInfo == null) {
                        if (!reported2) {
                            val report2 = RuntimeException(
                                    "ServerInfo missing for ${item.landscapeId}")
                            CrashReporter.recordException(report2)
                            reported2 = true
                        }
                        ok = false
                    } else {
                        // A landscape can be new only inside a category that is not new and when
                        // its info timestamp is within the threshold; it then takes info.isNew.
                        // Every landscape in a new category ends up with isNew false.
                        val updateGroupNew = !category.isNew && App.currentTimeMillis() - info.timestamp < getNewThreshold()
                        item.isNew = updateGroupNew
                        if (item.isNew) {
                            item.isNew = info.isNew
                        }
                        updateLockState(item)
                    }
                }
                if (ok) {
                    newItems.add(item)
                }
            }
            // Replaced with the filtered copy, so the dropped landscapes disappear from the
            // category.
            category.landscapes = newItems.toMutableList()
        }
        Log2.debug("PritaVan::ShowcaseViewItemRepository", "updateCategoryLandscapes: finished in ${App.currentTimeMillis() - started} ms")
        return list
    }

    /**
     * Starts unlocked and locks only for a free license, a premium landscape and locking that is
     * not disabled. Trial mode then reverses this: for a free, premium, trial landscape,
     * isTrialMode is true and isLocked is false.
     */
    private fun updateLockState(item: LandscapeItem) {
        val landscapeId: String = item.landscapeId
        val info = LandscapeInfoCollection.getOrNull(landscapeId)
        if (info == null) {
            throw IllegalStateException("Required value was null.")
        }
        val serverInfo = info.serverInfo
        if (serverInfo == null) {
            throw IllegalStateException("Required value was null.")
        }
        item.isLocked = false
        val lockingDisabled = DebugOptions.isLandscapesLockingDisabled
        if (YoModel.licenseManager.isFree) {
            val isLocked = serverInfo.isPremium && !lockingDisabled
            item.isLocked = isLocked
            if (isLocked) {
                item.isTrialMode = info.isTrialMode
                item.isLocked = !item.isTrialMode
            }
        }
    }

    /**
     * The showcase model is captured when the task is created. doRun must run on a worker thread
     * because prepareResults asserts this, and doFinish must run on the main thread for
     * updateCategoryLandscapes.
     */
    private fun createPrepareTask(): Task {
        val showcaseModel = YoModel.showcaseRepo.showcaseModel
        return object : ResultTask<List<CategoryItem>>() {
            override val result: MutableList<CategoryItem> = ArrayList()

            override fun doRun() {
                // Cleared first so that running the task again does not duplicate its categories.
                result.clear()
                result.addAll(prepareResults(showcaseModel))
            }

            override fun doFinish(e: TaskEvent) {
                val list = updateCategoryLandscapes(result)
                Log2.i("PritaVan::ShowcaseViewItemRepository", "createPrepareResultsTask: finished. Item count " + list.size)
                items = list
                resultEvent.value = Resource.success(list)
            }
        }
    }

    /**
     * Rebuild landscape model list from showcase model.
     */
    private fun prepareResults(showcaseModel: ShowcaseModel) : List<CategoryItem> {
        ThreadChecks.assertWorkerThread()
        Log2.i("PritaVan::ShowcaseViewItemRepository", "prepareResults")
        val started = App.currentTimeMillis()
        val result = ArrayList<CategoryItem>(showcaseModel.groups.size)
        val n = showcaseModel.groups.size
        for (i in 0 until n) {
            result.add(createItem(showcaseModel.groups[i]))
        }
        // Snapshot of the build order, used by the comparator to keep the original order among
        // items of equal newness; for example, old A, new B, old C, new D sort to B, D, A, C.
        val orders = result.toList()
        // New categories first, otherwise the original order is kept
        val comparison = {left: CategoryItem, right: CategoryItem ->
            var order = 0
            if (left.isNew && !right.isNew) {
                order = -1
            } else if (!left.isNew && right.isNew) {
                order = 1
            } else {
                order = orders.indexOf(left) - orders.indexOf(right)
            }
            order
        }
        result.sortWith(Comparator { o1, o2 -> comparison.invoke(o1, o2) })
        Log2.debug("PritaVan::ShowcaseViewItemRepository", "prepareResults: finished in ${App.currentTimeMillis() - started} ms")
        return result
    }

    /**
     * Age limit in milliseconds, compared with differences of App.currentTimeMillis, for both
     * category and landscape newness.
     */
    private fun getNewThreshold(): Long {
        return 1209600000
    }

    companion object {
        /**
         * The displayed landscape id is resolved through LandscapeServer, while showcaseId keeps
         * the raw id. Download counts are copied only when the category id is "13".
         */
        fun createItemFor(category: String, landscapeModel: ShowcaseLandscapeModel): LandscapeItem {
            val landscapeId = landscapeModel.id.toString()
            val resolvedLandscapeId = LandscapeServer.resolvePhotoLandscapeId(landscapeId)
            val item = LandscapeItem(category, resolvedLandscapeId)
            item.showcaseId = landscapeId
            item.title = landscapeModel.name
            item.isLocal = false
            item.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(landscapeId)
            if ("13".equals(category, ignoreCase = true)) {
                item.downloads = landscapeModel.downloads
            }
            item.hasNightView = landscapeModel.hasView(LandscapeViewInfo.ID_NIGHT)
            item.hasWater = landscapeModel.isWithWater
            return item
        }
    }
}
