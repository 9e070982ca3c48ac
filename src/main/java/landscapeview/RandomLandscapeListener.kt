package landscapeview

import app.landscape.view.LandscapeClickListener
import app.pritavan.LandscapeItem

/** The organizer's name for the random landscape row's listener: a click on the row picks its item. */
interface RandomLandscapeListener : LandscapeClickListener {
    fun onItemClick(position: Int, item: LandscapeItem)

    override fun onLandscapeClick(position: Int, item: LandscapeItem) = onItemClick(position, item)
}
