package yo.location.ui.mp.search

import search.ItemPressEvent
import rs.lib.mp.event.fromLambda
import app.core.MenuItemViewModel

internal class ItemsLoadedCallback(
    private val fragment: LocationSearchFragment,
    private val item: ItemPressEvent,
) : (List<MenuItemViewModel>?) -> Unit {
    /**
     * A null list fails fast. The scroll listener is registered before open so it sees the open
     * event.
     */
    override fun invoke(list: List<MenuItemViewModel>?) {
        checkNotNull(list)
        val activity = fragment.requireActivity()
        fragment.tracker.openSignal.addLambdaPersistent(ScrollToIndexCallback(fragment, item))
        fragment.tracker.open(activity, item.view, list)
        // The listeners of menus opened before are dropped, so a selection acts on this row only.
        fragment.tracker.clearSelection()
        fragment.tracker.itemSelected.addListener(
            fromLambda(
                ItemSelectedCallback(fragment, item)
            )
        )
    }
}
