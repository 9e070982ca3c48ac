/*
 * Adds five enabled SnowyTree parts, tree1 to tree5, and two firs, fir1 and fir2, whose enabled
 * flag is left unset.
 */
package landscape.parts

import yo.lib.mp.gl.landscape.core.LandscapePart

class TreeLandscape : LandscapePart() {
    init {
        for (i in 0..4) {
            val tree = SnowyTree("tree" + (i + 1))
            add(tree)
            tree.setEnabled(true)
        }
        for (i in 0..1) {
            add(SnowyTree("fir" + (i + 1)))
        }
    }

    companion object {
    }
}
