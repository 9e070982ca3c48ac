/*
 * Keeps the marked landscapes in an insertion-ordered set alongside each item's isHighlighted
 * flag. After every change it publishes a new ActionModeState whose actions depend on how many are
 * marked. The screen passes in the filter, categories and selected id through the setters. Item
 * changes, dialogs, progress and editor requests go out as signals.
 */
package app.landscape.importer

import app.common.Log2
import app.data.result.ActivityRequest
import app.landscape3.FileLandscapeRepository
import app.locale.Localizer
import app.pritavan.ActionModeState
import app.pritavan.CategoryItem
import app.pritavan.CategoryStateChange
import app.pritavan.ItemChangeEvent
import app.pritavan.LandscapeItem
import app.util.Bundle2
import rs.lib.mp.event.Signal
import rs.lib.mp.event.ValueSignal
import ui.DeleteDialogRequest

/**
 * The organizer's selection mode: a long click on a landscape that may be deleted starts it with
 * that landscape marked (isHighlighted), clicks then mark and unmark, and the menu deletes the
 * marked landscapes after a confirmation (4096) or opens the one marked landscape in the editor
 * (65536, request code 1). Unmarking the last landscape ends the mode.
 */
class ActionModeController {
    val state = ValueSignal(ActionModeState(false))
    val onItemChanged = Signal<ItemChangeEvent>()
    val deleteDialogSignal = Signal<DeleteDialogRequest>()
    val progressSignal = Signal<Boolean>()
    val onOpenActivity = Signal<ActivityRequest>()

    private var onCategoryStateChanged: ((CategoryStateChange) -> Unit)? = null
    /**
     * Until a filter is set no item passes, so neither a click nor a long click marks anything.
     */
    private var itemFilter: (LandscapeItem) -> Boolean = { false }
    private var categories: Map<String, CategoryItem> = emptyMap()
    private var selectedLandscapeId: String? = null
    private val marked = LinkedHashSet<LandscapeItem>()

    fun setOnCategoryStateChanged(f: (CategoryStateChange) -> Unit) {
        onCategoryStateChanged = f
    }

    fun setItemFilter(filter: (LandscapeItem) -> Boolean) {
        itemFilter = filter
    }

    fun setCategories(categories: Map<String, CategoryItem>) {
        this.categories = categories
    }

    fun setSelectedLandscapeId(landscapeId: String?) {
        selectedLandscapeId = landscapeId
    }

    /**
     * A long click marks the item even when the mode is off, which is what starts the mode.
     */
    fun onItemLongClick(position: Int, item: LandscapeItem) {
        if (!itemFilter(item)) return
        setMarked(position, item, true)
        updateState()
    }

    fun onItemClick(position: Int, item: LandscapeItem) {
        if (!state.value.isActive) return
        if (!itemFilter(item)) return
        // Toggles the item's own flag, so an already highlighted item becomes unmarked;
        // updateState then ends the mode if the set is now empty.
        setMarked(position, item, !item.isHighlighted)
        updateState()
    }

    fun onMenuItemClick(itemId: Int) {
        when (itemId) {
            4096 -> confirmDelete()
            65536 -> openEditor()
        }
    }

    fun onPrimaryActionClick() {
        confirmDelete()
    }

    fun onSecondaryActionClick() {
        exitActionMode()
    }

    /**
     * The editor was opened for the marked landscape, so the mode ends.
     */
    fun onActivityStarted() {
        exitActionMode()
    }

    /**
     * Back from the editor: the marked landscape's category is drawn again.
     */
    fun onActivityResult() {
        for (category in categories.values) {
            if (category.items.any { it.landscapeId == selectedLandscapeId }) {
                val change = CategoryStateChange(category.id)
                change.isFullRebind = true
                onCategoryStateChanged?.invoke(change)
            }
        }
    }

    fun exitActionMode() {
        // Iterates a copy because setMarked removes from the set. An item missing from its
        // category still loses its flag, but no change event is sent for it.
        for (item in marked.toList()) {
            setMarked(positionOf(item), item, false)
        }
        marked.clear()
        updateState()
    }

    private fun setMarked(position: Int, item: LandscapeItem, value: Boolean) {
        item.isHighlighted = value
        if (value) marked.add(item) else marked.remove(item)
        // positionOf returns -1 for an unknown category or an item no longer listed, and that
        // skips the change event.
        if (position >= 0) {
            onItemChanged.dispatch(ItemChangeEvent.updated(position, item))
        }
    }

    private fun positionOf(item: LandscapeItem): Int {
        val category = categories[item.categoryId] ?: return -1
        return category.items.indexOf(item)
    }

    private fun updateState() {
        // Example: two marked items give an active state with only action 4096. One marked item
        // also gets 65536. No marked items give an inactive state with no actions.
        val value = ActionModeState(marked.isNotEmpty())
        if (value.isActive) {
            value.addAction(4096, true)
            if (marked.size == 1) {
                value.addAction(65536, false)
            }
        }
        state.value = value
    }

    private fun confirmDelete() {
        if (marked.isEmpty()) return
        val request = DeleteDialogRequest(true)
        request.message = Localizer.format("Delete {0} landscapes?", marked.size.toString())
        // Deletion runs only on the dialog's positive answer, over the set as it stands at that
        // time.
        request.onPositive = { deleteMarked() }
        deleteDialogSignal.dispatch(request)
    }

    private fun deleteMarked() {
        Log2.info(TAG, "deleteMarked: ${marked.size}")
        progressSignal.dispatch(true)
        for (item in marked.toList()) {
            val category = categories[item.categoryId]
            // The position is taken before removal because removeAt and the removed event both
            // need the index the list had.
            val position = category?.items?.indexOf(item) ?: -1
            // A landscape the repository fails to delete is skipped and stays marked until
            // exitActionMode below unmarks it.
            if (!FileLandscapeRepository.deleteLandscape(item)) continue
            marked.remove(item)
            if (category != null && position >= 0) {
                category.items.removeAt(position)
                onItemChanged.dispatch(ItemChangeEvent.removed(position, item))
                // A category left with no items is reported with isEmpty set.
                if (category.items.isEmpty()) {
                    val change = CategoryStateChange(category.id)
                    change.isEmpty = true
                    onCategoryStateChanged?.invoke(change)
                }
            }
        }
        progressSignal.dispatch(false)
        exitActionMode()
    }

    private fun openEditor() {
        // Opens the editor only when exactly one landscape is marked, matching the 65536 action
        // that appears for a single mark.
        val item = marked.singleOrNull() ?: return
        val extras = Bundle2()
        extras.putString("landscapeId", item.landscapeId)
        onOpenActivity.dispatch(ActivityRequest(1, extras))
    }

    fun dispose() {
        // Clears the outgoing signals and the category callback; the marked set and the items'
        // flags are left as they are.
        state.clear2()
        onItemChanged.clear2()
        deleteDialogSignal.clear2()
        progressSignal.clear2()
        onOpenActivity.clear2()
        onCategoryStateChanged = null
    }

    companion object {
        private const val TAG = "ActionModeController"
    }
}
