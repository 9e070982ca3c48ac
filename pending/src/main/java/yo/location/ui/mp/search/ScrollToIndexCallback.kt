package yo.location.ui.mp.search

import itemmenu.AwinHost

internal class ScrollToIndexCallback(
    private val fragment: LocationSearchFragment,
    private val item: AwinHost,
) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        // The position is looked up again when the menu opens, since the list may have changed; a
        // missing item does nothing.
        val index = (fragment.getController().items().value as List<*>).indexOf(item.listItem)
        if (index >= 0) {
            fragment.getSearchViewOf().scrollToPosition(index)
        }
    }
}
