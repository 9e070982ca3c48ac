/*
 * Menu selection handler for one pressed row that hands the chosen index and that row's
 * LocationListItem to the controller; a null index fails checkNotNull.
 */
package yo.location.ui.mp.search

import search.ItemPressEvent

internal class ItemSelectedCallback(
    private val fragment: LocationSearchFragment,
    private val item: ItemPressEvent,
) : (Int?) -> Unit {
    override fun invoke(index: Int?) {
        checkNotNull(index)
        val controller = fragment.controller
        controller.onItemMenuSelected(index, item.item as LocationListItem)
    }
}
