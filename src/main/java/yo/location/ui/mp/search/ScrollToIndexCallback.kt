/*
 * Open-signal listener that scrolls the search list to the pressed row by the row's current index;
 * if the row is no longer in the list, no scroll happens.
 */
package yo.location.ui.mp.search

import search.ItemPressEvent

internal class ScrollToIndexCallback(
    private val fragment: LocationSearchFragment,
    private val item: ItemPressEvent,
) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        val index = (fragment.controller.items.value).indexOf(item.item)
        if (index >= 0) {
            fragment.searchView.scrollToPosition(index)
        }
    }
}
