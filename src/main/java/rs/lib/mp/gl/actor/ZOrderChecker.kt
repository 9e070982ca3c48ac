/*
 * Checks a container's child order. It throws, after recording both child names in crash reports,
 * when a child's pseudoZ exceeds the pseudoZ of the child just before it.
 */
package rs.lib.mp.gl.actor

import app.diagnostics.CrashReporter
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject

object ZOrderChecker {
    fun checkZOrder(container: DisplayContainer) {
        var prevChild: DisplayObject? = null
        for (child in container.children) {
            if (prevChild != null) {
                val z = child.pseudoZ
                val prevZ = prevChild.pseudoZ
                // Pairs where either pseudoZ is NaN are ignored, so unranked children may appear
                // anywhere.
                if (!z.isNaN() && !prevZ.isNaN() && z > prevZ) {
                    CrashReporter.setStringKey("child.name", child.name)
                    CrashReporter.setStringKey("prevChild.name", prevChild.name)
                    throw IllegalStateException("Incorrect order, child.z > prevChild.z")
                }
            }
            prevChild = child
        }
    }
}
