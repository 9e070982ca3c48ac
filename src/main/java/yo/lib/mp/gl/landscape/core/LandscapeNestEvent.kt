/*
 * Carries the replaced and new landscapes when a container swaps landscapes.
 */
package yo.lib.mp.gl.landscape.core

import rs.lib.mp.event.Event

class LandscapeNestEvent : Event() {
    @JvmField
    var oldLandscape: Landscape? = null

    @JvmField
    var newLandscape: Landscape? = null

    companion object
}
