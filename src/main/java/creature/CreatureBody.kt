/*
 * Abstract wrapper around a display object that subclasses animate. It exposes an event signal, a
 * hit rectangle and controls for animation and play state, and dispose hands the cleanup to the
 * subclass's onDispose.
 */
package creature

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rect2

abstract class CreatureBody(val body: DisplayObject) {
    val events = Signal<Event>()

    fun dispose() {
        onDispose()
    }

    abstract fun onDispose()

    abstract val hitRect: Rect2

    abstract fun setAnimation(index: Int, name: String, loop: Boolean, reverse: Boolean = false, speed: Float = 1.0F, progress: Float = 1.0F)

    abstract fun setPlay(play: Boolean)

    abstract fun setAnimationName(name: String)
}
