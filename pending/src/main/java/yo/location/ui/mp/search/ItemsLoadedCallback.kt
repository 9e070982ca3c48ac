package yo.location.ui.mp.search

import itemmenu.AwinHost
import rs.lib.mp.event.fromLambda
import app.core.MenuItemViewModel

internal class ItemsLoadedCallback(
    private val fragment: LocationSearchFragment,
    private val item: AwinHost,
) : (List<MenuItemViewModel>?) -> Unit {
    /**
     * A null list fails fast. The scroll listener is registered before open so it sees the open
     * event.
     */
    override fun invoke(list: List<MenuItemViewModel>?) {
        checkNotNull(list)
        val activity = fragment.requireActivity()
        fragment.getTracker().openSignal().addLambdaPersistent(ScrollToIndexCallback(fragment, item))
        fragment.getTracker().open(activity, item.anchor, list)
        // A selection listener is added on every call, so repeated opens stack listeners.
        fragment.getTracker().itemSelected.addListener(
            fromLambda(
                ItemSelectedCallback(fragment, item)
            )
        )
    }
}
