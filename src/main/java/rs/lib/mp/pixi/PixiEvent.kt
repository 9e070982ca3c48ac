/*
 * Describes a positioned input event: its kind, coordinates and timestamp are fixed at
 * construction, and subclasses supply action, source, axis and value lookups. The kind is
 * classified by number: 0 and 5 count as down, 2 as move, and 1, 3 and 6 as release. Three flags
 * let handlers stop propagation, stop it immediately or prevent the default, and
 * isPropagationHalted is true when any of them is set.
 */
package rs.lib.mp.pixi

import rs.lib.mp.event.Event

abstract class PixiEvent(
    /** Event type */
    private val kind: Int,
    private val x: Float,
    private val y: Float,
    private val timestamp: Long,
) : Event("RsEvent") {

    /** Event owner
     */
    var owner: Any? = null
        private set

    /**
     * Stays set until setPropagationStopped(false) is called; it is one of the three flags checked
     * by isPropagationHalted.
     */
    private var propagationStopped = false

    private var immediateStopped = false

    private var defaultPrevented = false

    lateinit var nativeEvent: Any

    @JvmField
    var currentTarget: DisplayObject? = null

    @JvmField
    var bubbles: Boolean = false

    abstract fun getIntValue(index: Int): Int

    /**
     * Returns the kind passed at construction, which can differ from action, since action comes
     * from the subclass's getActionCode.
     */
    fun getType2(): Int = kind

    abstract fun getActionCode(): Int

    /**
     * The action: 0 down, 1 up, 2 move, 3 cancel, 5 pointer down, 6 pointer up.
     */
    val action: Int
        get() = getActionCode()

    /**
     * The pressed button: 1 for a touch or the primary button.
     */
    open fun getButton(): Int = 1

    fun getX(): Float = x

    fun getY(): Float = y

    /**
     * A kind of 3 is grouped with releases rather than with down events.
     */
    fun isDownEvent(): Boolean = kind == 0 || kind == 5

    fun isPropagationHalted(): Boolean {
        return propagationStopped || immediateStopped || defaultPrevented
    }

    fun isPropagationStopped(): Boolean = propagationStopped

    fun isMoveEvent(): Boolean = kind == 2

    fun isReleaseEvent(): Boolean =
        (kind == 1 || kind == 3 || kind == 6)

    fun isImmediatelyStopped(): Boolean = immediateStopped

    abstract fun getSource(): Int

    abstract fun getIntAxis(index: Int): Int

    abstract fun getFloatValue(index: Int): Float

    abstract fun getFloatAxis(index: Int): Float

    /**
     * Although owner has type Any?, this setter accepts only a PointF2 or null.
     */
    fun setOwner(value: PointF2?) {
        owner = value
    }

    fun setDefaultPrevented(value: Boolean) {
        defaultPrevented = value
    }

    fun setPropagationStopped(value: Boolean) {
        propagationStopped = value
    }

    fun setImmediatelyStopped(value: Boolean) {
        immediateStopped = value
    }

    companion object
}
