/*
 * Holds one landscape card as its index in a category row together with that category and
 * landscape, with equality and hash code taken over all three fields and a short text form for
 * logs.
 */
package app.landscape.organizer

import app.pritavan.CategoryItem
import app.pritavan.LandscapeItem

class CardItem(val position: Int, val categoryItem: CategoryItem, val landscapeItem: LandscapeItem) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CardItem) return false
        if (position != other.position) return false
        if (categoryItem != other.categoryItem) return false
        if (landscapeItem != other.landscapeItem) return false

        return true
    }

    override fun hashCode(): Int {
        var result = position
        result = 31 * result + categoryItem.hashCode()
        result = 31 * result + landscapeItem.hashCode()
        return result
    }

    override fun toString(): String {
        return "pos=$position, cat=${categoryItem.id}, landscape=${landscapeItem.title}"
    }

}
