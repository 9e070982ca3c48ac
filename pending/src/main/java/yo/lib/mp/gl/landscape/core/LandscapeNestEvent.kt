package yo.lib.mp.gl.landscape.core

import rs.lib.mp.event.RsEvent

/**
 * Type-carrying event sent by a landscape's onChanged; BaseLandscapeController casts events to
 * this type.
 */
class LandscapeNestEvent : RsEvent() {
    companion object
}
