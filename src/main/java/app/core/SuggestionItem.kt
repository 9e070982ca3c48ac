package app.core

/**
 * A row of the location search list; its key names the location it stands for, the home
 * location keying as one.
 */
abstract class SuggestionItem {
    var isHome = false
    var selected = false
    var swipeEnabled = false

    /**
     * Empty for a row that stands for no location, such as an ad.
     */
    open fun getLocationKey(): String = ""

    /**
     * The row's key: its location key, or the ad id of a banner row.
     */
    open fun getId(): String = getLocationKey()
}
