/*
 * Packs a location id, its geo-location flag, a binding type and a landscape item, stored as its
 * JSON string, into a Bundle2 under fixed string keys, with optional comment and scroll flags.
 */
package app.landscape.importer

import app.pritavan.LandscapeItem
import app.util.Bundle2

object LandscapeBundleFactory {
    fun createArguments(
        locationId: String,
        isGeoLocation: Boolean,
        landscapeItem: LandscapeItem,
        scrollToComments: Boolean = false,
        bindingType: Int = 1,
        commentHex: String? = null
    ): Bundle2 {
        val arguments = Bundle2()
        arguments.putString("locationId", locationId)
        arguments.putBoolean("isGeoLocation", isGeoLocation)
        arguments.putInt("bindingType", bindingType)
        arguments.putString("item", landscapeItem.toJsonString())
        // The commentHex key is left out entirely when it is null, so readers see the key as
        // absent.
        if (commentHex != null) {
            arguments.putString("commentHex", commentHex)
        }
        arguments.putBoolean("scrollToComments", scrollToComments)
        return arguments
    }
}
