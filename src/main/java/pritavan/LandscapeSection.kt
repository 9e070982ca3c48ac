package pritavan

import app.pritavan.ActionModeState
import app.pritavan.LandscapeItem

/**
 * The organizer's current-landscape section: the landscape it shows (null for none) and the
 * actions of its menu.
 */
interface LandscapeSection {
    val modeState: ActionModeState

    val currentLandscape: LandscapeItem?
}
