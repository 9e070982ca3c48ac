/*
 * Wraps a fixed list of suggestion items so an adapter can read them as an ItemsSource.
 */
package yo.location.ui.mp.search.view

import search.ItemsSource
import app.core.SuggestionItem

class GeoLocationItemsProvider(private val items: List<SuggestionItem>) : ItemsSource {
    override fun getItems(): List<SuggestionItem> = items
}
