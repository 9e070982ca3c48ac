package app.viewitems

import app.locale.Localizer
import app.pritavan.CategoryItem
import app.pritavan.LandscapeItem
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer

/**
 * The organizer's "random" category: one item standing for the random landscape choice, shown
 * with the landscape the random choice currently gives.
 */
class RandomCategory : CategorySource {
    private var selected = false

    override fun composeItemList(list: MutableList<CategoryItem>): MutableList<CategoryItem> {
        val category = CategoryItem("random", Localizer.translate("Random"))
        category.items.add(createItem())
        list.add(category)
        return list
    }

    /**
     * The landscape the random choice currently gives.
     */
    fun getLandscapeId(): String? = YoModel.landscapeManager.randomController.currentId

    fun setSelected(value: Boolean) {
        selected = value
    }

    /**
     * Puts a fresh item for the current random landscape in the category.
     */
    fun updateCategoryItem(category: CategoryItem) {
        val item = createItem()
        if (category.items.isEmpty()) category.items.add(item) else category.items[0] = item
    }

    private fun createItem(): LandscapeItem {
        val item = LandscapeItem("random", "#random")
        val id = getLandscapeId()
        item.thumbnailUrl = when {
            id == null -> null
            LandscapeInfo.isRemote(id) -> LandscapeServer.resolvePhotoThumbnailUrl(LandscapeServer.parseShortId(id))
            LandscapeInfo.isNative(id) -> NativeCategory.getThumbnailUrl(id)
            else -> null
        }
        item.isSelected = selected
        return item
    }
}
