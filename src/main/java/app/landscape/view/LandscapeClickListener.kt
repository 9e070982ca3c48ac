package app.landscape.view

import app.pritavan.LandscapeItem

/**
 * Told when the random landscape row is clicked, with the item it shows.
 */
interface LandscapeClickListener {
    fun onLandscapeClick(position: Int, item: LandscapeItem)
}
