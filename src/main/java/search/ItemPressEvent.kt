/*
 * Carries the pressed view and its item on the press signal.
 */
package search

import android.view.View
import app.core.SuggestionItem
import rs.lib.mp.event.Event

class ItemPressEvent(val view: View, val item: SuggestionItem) : Event("press")
