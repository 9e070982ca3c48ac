package app.menu

/**
 * Why the storage permission wizard asks for a landscapes folder: to save a new landscape, to
 * move the landscapes there, or to restore them from it.
 */
enum class StorageAccessReason {
    SAVE_LANDSCAPE, MIGRATION, RESTORATION
}
