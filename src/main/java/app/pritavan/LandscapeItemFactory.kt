package app.pritavan

/**
 * Makes the items of a category.
 */
object LandscapeItemFactory {
    fun create(categoryId: String, landscapeId: String): LandscapeItem = LandscapeItem(categoryId, landscapeId)
}
