/*
 * Supplies the fixed category item for creating a landscape from the user's photo.
 */
package app.viewitems

import app.pritavan.CategoryItem

object CreateLandscapeProvider : () -> CategoryItem {
    override fun invoke(): CategoryItem {
        return CategoryItem("create_landscape", "Create landscape from your photo")
    }
}
