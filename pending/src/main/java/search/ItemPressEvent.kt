package search

import android.view.View
import app.core.SuggestionItem
import rs.lib.mp.event.BaseEvent

/**
 * Carries the pressed view together with the item, under the event type "press".
 */
class ItemPressEvent(val view: View, val item: SuggestionItem) : BaseEvent("press")
