package app.menu

/**
 * Tells whether the display is in portrait orientation (SafStorage.storageProvider).
 */
abstract class MenuOrientation {
    abstract fun isPortrait(): Boolean
}
