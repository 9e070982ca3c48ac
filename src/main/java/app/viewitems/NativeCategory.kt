package app.viewitems

import app.locale.Localizer
import app.pritavan.CategoryItem
import app.pritavan.ItemChangeEvent
import app.pritavan.LandscapeItem
import app.view.LocationParams
import rs.lib.mp.event.Signal
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * The organizer's category of the landscapes built into the app: one item per native landscape,
 * the one shown at the organizer's location marked selected. changeEvent tells of items whose
 * selection changed.
 */
class NativeCategory : CategorySource {
    val changeEvent = Signal<ItemChangeEvent>()
    private var category: CategoryItem? = null
    private var selectedId: String? = null

    override fun composeItemList(list: MutableList<CategoryItem>): MutableList<CategoryItem> {
        val category = CategoryItem("native", Localizer.translate("Landscapes"))
        // The organizer shows the native landscapes as its two-row grid.
        category.kind = 0
        for (id in NativeLandscapeIds.IDS) {
            category.items.add(createItem(id))
        }
        this.category = category
        list.add(category)
        return list
    }

    private fun createItem(id: String): LandscapeItem {
        val item = LandscapeItem("native", id)
        item.shortId = NativeLandscapeIds.findShortId(id)
        item.thumbnailUrl = getThumbnailUrl(id)
        item.info = LandscapeInfoCollection.getOrNull(id)
        item.isNative = true
        item.isLocal = true
        item.isSelected = id == selectedId
        return item
    }

    fun setParams(params: LocationParams) {
        val locationId = params.locationId
        selectedId = if (locationId == null) null else YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
        val items = category?.items ?: return
        items.forEachIndexed { index, item ->
            val selected = item.landscapeId == selectedId
            if (item.isSelected != selected) {
                item.isSelected = selected
                changeEvent.dispatch(ItemChangeEvent.updated(index, item))
            }
        }
    }

    fun dispose() {
        changeEvent.clear2()
    }

    companion object {
        /**
         * The thumbnail shipped in the assets for a native landscape, e.g. "com.yowindow.town"
         * gives "assets://landscape/thumbnail/town.jpg".
         */
        fun getThumbnailUrl(landscapeId: String): String {
            return "assets://landscape/thumbnail/" + NativeLandscapeIds.findShortId(landscapeId) + ".jpg"
        }

        /**
         * An item made before its landscape's info was known must be bound again once it is.
         */
        fun needsRebind(item: LandscapeItem): Boolean {
            if (item.info != null) return false
            val info = LandscapeInfoCollection.getOrNull(item.landscapeId) ?: return false
            item.info = info
            return true
        }
    }
}
