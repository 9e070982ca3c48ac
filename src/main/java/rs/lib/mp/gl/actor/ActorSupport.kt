package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.DisplayContainer

object ActorSupport {
    /**
     * Readies a container to take actors: its children are put in non-increasing z order, the
     * order that Dob.updateZOrder keeps when an actor is added or moves in depth.
     */
    @JvmStatic
    fun prepare(container: DisplayContainer) {
        ChildZOrderSorter.sortChildrenByZ(container)
    }
}
