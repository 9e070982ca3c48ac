package app.core

/**
 * A row of the location search list; its key names the location it stands for, the home
 * location keying as one.
 */
abstract class SuggestionItem {
    var isHome = false

    abstract fun getLocationKey(): String
}
