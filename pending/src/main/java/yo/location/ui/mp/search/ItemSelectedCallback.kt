package yo.location.ui.mp.search

import itemmenu.AwinHost

internal class ItemSelectedCallback(
    private val fragment: LocationSearchFragment,
    private val item: AwinHost,
) : (Int?) -> Unit {
    override fun invoke(index: Int?) {
        // A null index fails fast; the chosen index is passed on with the row the menu belongs to.
        checkNotNull(index)
        val controller = fragment.getController()
        controller.onItemMenuSelected(index, item.listItem as LocationListItem)
    }
}
