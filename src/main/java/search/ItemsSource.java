/*
 * Declares a provider that returns a list of suggestion items.
 */
package search;

import app.core.SuggestionItem;

import java.util.List;

public interface ItemsSource {

    List<SuggestionItem> getItems();
}
