package app.pritavan

/**
 * A landscape that the server lists for a location (the "near" category), by its resolved id.
 */
class ServerLandscapeItem(id: String) : LandscapeItem(CATEGORY_ID, id) {
    companion object {
        const val CATEGORY_ID = "near"
    }
}
