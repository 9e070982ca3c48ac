/*
 * Reorders a container's children so that their pseudoZ values run from highest to lowest, which
 * is the order ZOrderChecker accepts.
 */
package rs.lib.mp.gl.actor

import app.common.Log2
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject

object ChildZOrderSorter {
    @JvmStatic
    fun sortChildrenByZ(container: DisplayContainer) {
        val count = container.children.size
        // Selection pass: for each child with a numeric pseudoZ, the child at or after it with the
        // largest strictly greater pseudoZ is moved into its slot. NaN values never compare
        // greater, so they are never picked.
        for (i in 0 until count) {
            val child = container.getChildAt(i)
            var childZ = child.pseudoZ
            if (childZ.isNaN()) continue
            var minChild: DisplayObject? = null
            for (j in i until count) {
                val ch = container.getChildAt(j)
                val z = ch.pseudoZ
                if (z > childZ) {
                    minChild = ch
                    childZ = z
                }
            }
            if (minChild != null) {
                if (minChild === child) {
                    Log2.logSevere("unexpected")
                }
                container.addChildAt(minChild, container.children.indexOf(child))
            }
        }
    }
}
