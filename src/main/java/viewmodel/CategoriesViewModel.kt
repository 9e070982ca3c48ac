/*
 * start() must run first: it reads the arguments, hands the single category to
 * ActionModeController and publishes the items. Clicks are routed by whether selection mode is
 * active. Inside it, they go to the controller; outside it, a click asks the screen to open
 * request 1 and a long click may start the mode. The controller's signals are forwarded in init to
 * this model's own signals. Results come back through handleActivityResult, which edits
 * category.items in place and sends a removal event for each removed row.
 */
package viewmodel

import app.common.Log2
import app.data.result.ActivityRequest
import app.data.result.ActivityResultData
import app.landscape.importer.ActionModeController
import app.landscape.importer.LandscapeBundleFactory
import app.locale.Localizer
import app.pritavan.ActionModeState
import app.pritavan.CategoryItem
import app.pritavan.ItemChangeEvent
import app.pritavan.LandscapeItem
import app.util.Bundle2
import rs.lib.mp.event.Signal
import rs.lib.mp.event.ValueSignal
import rs.lib.mp.json.JsonUtil
import ui.DeleteDialogRequest

/**
 * The screen of one category's landscapes ("more" in the organizer). Its arguments carry the
 * category as json; a click opens the landscape card (request 1), a long click starts the
 * selection of landscapes to delete. What the card reports back goes to the organizer through
 * selectedLandscape, landscapeUnlocked, landscapeEdited, surpriseSelected and items (the deleted
 * landscapes).
 */
class CategoriesViewModel : BaseViewModel() {
    val progressEvent = Signal<Boolean>()
    val itemsEvent = Signal<List<LandscapeItem>>()
    val itemStateEvent = Signal<ItemChangeEvent>()
    val actionModeEvent = Signal<ActionModeState>()
    val requestEvent = Signal<ActivityRequest>()
    /**
     * Replaced by the controller's dialog request or by onItemDelete.
     */
    val dialogEvent = ValueSignal(DeleteDialogRequest(false))

    /**
     * Removed landscapes for the organizer, from confirmDelete or from result code 12.
     */
    val items = Signal<List<LandscapeItem>>()
    val landscapeEdited = Signal<LandscapeItem>()
    val selectedLandscape = Signal<LandscapeItem>()
    val surpriseSelected = Signal<String>()
    val landscapeUnlocked = Signal<LandscapeItem>()

    /**
     * Empty id and name until start() parses the real category.
     */
    var category = CategoryItem("", "")
        private set
    /**
     * Falls back to the localized "Landscapes" when the category has no name.
     */
    val title: String get() = category.name ?: Localizer.get("Landscapes")

    private var locationId = ""
    private var isGeoLocation = false
    /**
     * Filled only by onItemDelete, which replaces it rather than adding to it.
     */
    private var pendingDelete: List<LandscapeItem> = emptyList()
    private val actionModeController = ActionModeController()

    init {
        // Only deletable landscapes can be selected.
        actionModeController.setItemFilter { it.isDeletable }
        actionModeController.state.addLambda { actionModeEvent.dispatch(it) }
        actionModeController.onItemChanged.addLambda { itemStateEvent.dispatch(it) }
        actionModeController.progressSignal.addLambda { progressEvent.dispatch(it) }
        // A null request from the controller throws here instead of reaching the screen.
        actionModeController.deleteDialogSignal.addLambda { dialogEvent.value = checkNotNull(it) }
    }

    fun start(args: Bundle2) {
        // A missing locationId becomes empty.
        locationId = args.getString("locationId") ?: ""
        isGeoLocation = args.getBoolean("isGeoLocation", false)
        category = CategoryItem.fromJson(JsonUtil.parse(args.getString("category")))
        Log2.info(TAG, "start: ${category.id}, ${category.items.size} items")
        // The controller sees one category, keyed by its id.
        actionModeController.setCategories(mapOf(category.id to category))
        progressEvent.dispatch(false)
        itemsEvent.dispatch(category.items)
    }

    fun onItemClick(index: Int, item: LandscapeItem) {
        if (actionModeController.state.value.isActive) {
            actionModeController.onItemClick(index, item)
            return
        }
        // Request code 1 is the one handleActivityResult answers with result codes 10, 12, 13 and
        // 14.
        requestEvent.dispatch(ActivityRequest(1, LandscapeBundleFactory.createArguments(locationId, isGeoLocation, item)))
    }

    fun onItemLongClick(index: Int, item: LandscapeItem): Boolean {
        // Returns false while the mode is already active; otherwise returns whether the controller
        // entered it.
        if (actionModeController.state.value.isActive) return false
        actionModeController.onItemLongClick(index, item)
        return actionModeController.state.value.isActive
    }

    fun onItemDelete(item: LandscapeItem) {
        // A landscape that cannot be deleted gets no dialog.
        if (!item.isDeletable) return
        pendingDelete = listOf(item)
        val request = DeleteDialogRequest(true)
        request.message = Localizer.format("Delete landscape \"{0}\"?", item.title ?: "")
        dialogEvent.value = request
    }

    /**
     * The landscapes asked for in onItemDelete leave the list and go to the organizer to be
     * deleted there.
     */
    fun confirmDelete() {
        // Taken and cleared first, so a second confirm does nothing.
        val deleted = pendingDelete
        pendingDelete = emptyList()
        if (deleted.isEmpty()) return
        for (item in deleted) {
            // Found by equality; an item no longer in the list is skipped, and removing B from [A,
            // B, C] reports position 1.
            val position = category.items.indexOf(item)
            if (position < 0) continue
            category.items.removeAt(position)
            itemStateEvent.dispatch(ItemChangeEvent.removed(position, item))
        }
        // The whole pending list goes out, including any item that was not found.
        items.dispatch(deleted)
    }

    /**
     * An action of the selection mode's menu, by its action id.
     */
    fun setSelectedIndex(index: Int) {
        actionModeController.onMenuItemClick(index)
    }

    fun clearActionMode() {
        actionModeController.exitActionMode()
    }

    /**
     * Back ends the selection mode first.
     */
    fun canGoBack(): Boolean {
        // False when no selection is active, letting back proceed; otherwise the mode ends and
        // back is consumed.
        if (!actionModeController.state.value.isActive) return false
        actionModeController.exitActionMode()
        return true
    }

    fun handleActivityResult(event: ActivityResultData) {
        Log2.info(TAG, "handleActivityResult: request=${event.requestCode}, result=${event.resultCode}")
        // Request 2 carries only a landscapeId; nothing is reported when no item in this category
        // matches.
        if (event.requestCode == 2) {
            val id = event.extras.getString("landscapeId") ?: return
            category.items.find { it.landscapeId == id }?.let { landscapeEdited.dispatch(it) }
            return
        }
        if (event.requestCode != 1) return
        val extras = event.extras
        // A missing item extra is parsed from "{}".
        val item = LandscapeItem.fromJson(JsonUtil.parse(extras.getStringOrDefault("item", "{}")))
        when (event.resultCode) {
            12 -> {
                // Matched by landscapeId because the item is rebuilt from json; it is not the
                // list's own instance.
                val position = category.items.indexOfFirst { it.landscapeId == item.landscapeId }
                if (position >= 0) {
                    val removed = category.items.removeAt(position)
                    itemStateEvent.dispatch(ItemChangeEvent.removed(position, removed))
                    items.dispatch(listOf(removed))
                }
            }
            13 -> landscapeEdited.dispatch(item)
            14 -> surpriseSelected.dispatch(extras.getString("surprise_id"))
            10 -> {
                // Only one of the two signals fires, and an unlock takes precedence over a
                // selection.
                if (extras.getBoolean("landscape_unlocked", false)) {
                    landscapeUnlocked.dispatch(item)
                } else {
                    selectedLandscape.dispatch(item)
                }
            }
        }
    }

    fun onDestroyView() {
        // Ends the selection mode but keeps the controller; dispose() releases it.
        actionModeController.exitActionMode()
    }

    override fun dispose() {
        // The controller is released before the base dispose() runs doDispose().
        actionModeController.dispose()
        super.dispose()
    }

    companion object {
        private const val TAG = "CategoriesViewModel"
    }
}
