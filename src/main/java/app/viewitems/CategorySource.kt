package app.viewitems

import app.pritavan.CategoryItem

/**
 * A source of the landscape organizer's categories: it adds its categories to the list being
 * built, in display order, and returns the list.
 */
interface CategorySource {
    fun composeItemList(list: MutableList<CategoryItem>): MutableList<CategoryItem>
}
