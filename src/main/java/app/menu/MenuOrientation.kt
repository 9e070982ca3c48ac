package app.menu

/**
 * Tells whether the screen is in portrait orientation.
 */
abstract class MenuOrientation {
    abstract fun isPortrait(): Boolean
}
