package search

import services.SearchProvider

/**
 * The location search the app uses: the location server's search (LocationSearchController).
 */
class DefaultSearchProvider : SearchProvider
