package yo.lib.mp.gl.landscape.core

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * The container's gesture (touch) controller, under the name the HUD uses; it exists while the
 * container is on the stage.
 */
val LandscapeContainer.gestureController: LandscapeTouchController
    get() = getTouchController()

/**
 * The container's touch controller (its drags move the time).
 */
val LandscapeContainer.touchController: LandscapeTouchController
    get() = getTouchController()

/**
 * Dispatched when the container's edit mode ("info", "manifest", "none") changes.
 */
val LandscapeContainer.editModeChange: Signal<Event>
    get() = getModeChanged()

/**
 * The landscape's info, which holds its per-orientation view transforms.
 */
val Landscape.viewInfo: LandscapeInfo
    get() = requireInfo()
