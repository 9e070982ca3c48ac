/*
 * Groups four signals that carry row actions (remove, delete, press, info) from list rows to their
 * listeners. Each dispatch method sends its item on exactly one signal, and press wraps the view
 * and item in an ItemPressEvent.
 */
package search

import android.view.View
import app.core.SuggestionItem
import rs.lib.mp.event.Signal
import yo.location.ui.mp.search.LocationListItem

class ItemActions {
    val removeSignal = Signal<SuggestionItem>()
    val deleteSignal = Signal<SuggestionItem>()
    val pressSignal = Signal<ItemPressEvent>()
    val infoSignal = Signal<SuggestionItem>()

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
