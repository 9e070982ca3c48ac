package landscape.clouds

import observable.LandscapeContext
import rs.lib.mp.gl.display.Box

/**
 * The box the cumulus clouds of a landscape's sky drift in.
 */
class CumulusBox(val landscapeContext: LandscapeContext) : Box() {
    val host = CloudHost(this)

    init {
        name = "cumulus"
    }
}
