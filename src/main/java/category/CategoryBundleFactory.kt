package category

import app.pritavan.CategoryItem
import app.util.Bundle2

object CategoryBundleFactory {
    /**
     * Arguments of the category screen: the location, and the category as json under "category".
     */
    fun createArguments(locationId: String, isGeoLocation: Boolean, category: CategoryItem): Bundle2 {
        val arguments = Bundle2()
        arguments.putString("locationId", locationId)
        arguments.putBoolean("isGeoLocation", isGeoLocation)
        arguments.putString("category", category.toJsonString())
        return arguments
    }
}
