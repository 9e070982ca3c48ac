package app.landscape3

import app.pritavan.LandscapeItem

/**
 * The landscapes of one category ("author": the user's own, "recent": imported ones) kept in the
 * device's storage; PageFactory picks the documents (SAF) or the plain-files form.
 */
abstract class LandscapeRepository2 {
    abstract fun isAvailable(): Boolean

    abstract fun loadItems(): List<LandscapeItem>

    abstract fun containsLandscape(landscapeId: String): Boolean

    /**
     * Reads the item's landscape info off the calling thread; [callback] gets the updated item.
     */
    abstract fun loadViewItemInfo(item: LandscapeItem, callback: (LandscapeItem) -> Unit)

    abstract fun removeItem(landscapeItem: LandscapeItem): Boolean
}
