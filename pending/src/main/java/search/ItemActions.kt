package search

import android.view.View
import app.core.SuggestionItem
import app.event.Event
import yo.location.ui.mp.search.LocationListItem

/**
 * Turns row actions into events, one signal per action.
 */
class ItemActions {
    val removeSignal = Event<SuggestionItem>()
    val deleteSignal = Event<SuggestionItem>()
    val pressSignal = Event<ItemPressEvent>()
    val infoSignal = Event<SuggestionItem>()

    /**
     * Covers all four signals. Any new signal must be cleared here too.
     */
    fun clearSignals() {
        removeSignal.removeAll()
        deleteSignal.removeAll()
        pressSignal.removeAll()
        infoSignal.removeAll()
    }

    fun dispatchInfo(item: LocationListItem) {
        infoSignal.dispatch(item)
    }

    fun dispatchRemove(item: LocationListItem) {
        removeSignal.dispatch(item)
    }

    fun dispatchDelete(item: LocationListItem) {
        deleteSignal.dispatch(item)
    }

    fun dispatchPress(view: View, item: LocationListItem) {
        pressSignal.dispatch(ItemPressEvent(view, item))
    }
}
