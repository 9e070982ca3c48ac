/*
 * Mutable model for one row of the location search list. It holds the location id, display texts,
 * kind and state flags, optional weather and the row's menu items.
 */
package yo.location.ui.mp.search

import app.core.MenuItemViewModel
import app.core.SuggestionItem
import weather.settings.WeatherInfo

class LocationListItem(locationId: String) : SuggestionItem() {
    var locationId: String = locationId
    var secondaryName: String = ""
    var displayName: String? = null
    var type: LocationItemType = LocationItemType.NONE
    var isGeoLocation: Boolean = false
    var favorite: Boolean = false
    var isAirport: Boolean = false
    var isDragHandle: Boolean = false
    var note: String? = null
    var category: LocationItemType = LocationItemType.NONE
    var isPinned: Boolean = false

    var weatherInfo: WeatherInfo? = null

    var tooltip: String? = null

    var isSuggested: Boolean = false
    var expanded: Boolean = false
    var loading: Boolean = false

    var menuItems: List<MenuItemViewModel> = ArrayList()

    override fun getLocationKey(): String {
        // A home row always yields the key "#home", whatever its locationId holds.
        return if (isHome) "#home" else locationId
    }

    override fun toString(): String {
        // Debug text covers only the id, the secondary name and the favorite and suggested flags.
        return "$locationId, $secondaryName, isFav=$favorite, isSug=$isSuggested"
    }

    enum class LocationItemType {
        NONE, TARGET, GEO_LOCATION, FAVORITE, AIRPORT, DRAG_HANDLE, RECENT
    }
}
