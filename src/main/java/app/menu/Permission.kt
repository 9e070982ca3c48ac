package app.menu

/**
 * The runtime permissions the app asks for.
 */
enum class Permission {
    LOCATION, STORAGE
}
