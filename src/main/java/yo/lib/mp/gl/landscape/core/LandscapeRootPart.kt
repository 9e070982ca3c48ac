/*
 * Root node of a landscape's part tree. On construction it creates a container named root, adds it
 * to the landscape and uses it as its own display object. Attach and detach set both the started
 * and attached flags, then pass on to the children. Dispose drains the children one at a time.
 */
package yo.lib.mp.gl.landscape.core

import java.util.ArrayList

import rs.lib.mp.pixi.DisplayContainer

class LandscapeRootPart(landscape: Landscape) : LandscapePart() {

    init {
        this.landscape = landscape
        val root = DisplayContainer()
        landscape.addChild(root)
        root.name = "root"
        this.dob = root
    }

    override fun attach() {
        this.isStarted = true
        this.isAttached = true
        this.attachChildren()
    }

    /**
     * Parts that stand beside the views (in the landscape's root part) see the landscape's
     * current view.
     */
    override fun getViewOrNull(): LandscapeView? = if (landscape.hasView()) landscape.getLandscapeView() else null

    override fun detach() {
        this.isStarted = false
        this.isAttached = false
        this.detachChildren()
    }

    override fun dispose() {
        // Re-reads index 0 until the list is empty, so each child's dispose must remove that child
        // from children, or the loop never ends.
        while (this.children.size != 0) {
            (this.children.get(0) as LandscapePart).dispose()
        }
        this.children = ArrayList()
    }
}
