/*
 * Supplies the fixed "current" category item with an empty title.
 */
package app.viewitems

import app.pritavan.CategoryItem

object CurrentLandscapeProvider : () -> CategoryItem {
    override fun invoke(): CategoryItem {
        return CategoryItem("current", "")
    }
}
