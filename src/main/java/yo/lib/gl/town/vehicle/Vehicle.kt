/*
 * The base for vehicle actors: it is interactive and keeps an integer state, and each assignment
 * to that state dispatches onStateChange with the new and previous values. While on stage it
 * listens for landscape context changes and relights when the light or sky changes. Wheels are
 * read from the container; the rotating parts are found only after a wheel radius has been set,
 * and that radius also gives dxToAngleFactor. Taps lead to doTapSound, and startSound plays sounds
 * panned by screenX.
 */
package yo.lib.gl.town.vehicle

import observable.LandscapeContextDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiEvent
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView

abstract class Vehicle(
    landscapeView: LandscapeView,
    dob: DisplayObject,
    private val symbolScale: Float = 1f
) : LandscapeActor(landscapeView, dob) {

    /**
     * Rotation per unit of horizontal travel, equal to 1 divided by the scaled wheel radius; it is
     * NaN when no radius is set.
     */
    protected var dxToAngleFactor: Float = 0f
    private var pressed = false
    var soundFadeDistance = 0f
        protected set
    @JvmField
    protected var wheel1: DisplayObject? = null
    protected var wheel1RotatedPart: DisplayObject? = null
    @JvmField
    protected var wheel2: DisplayObject? = null
    protected var wheel2RotatedPart: DisplayObject? = null
    @JvmField
    var onStateChange = Signal<ActorEvent>()

    /** Velocity */
    @JvmField
    var preferredVx: Float = Float.NaN
    private var preferredAx = Float.NaN
    private var wheelRadius = Float.NaN
    private val volumeSpaceFactor = 1f

    init {
        isInteractive = true
    }

    /**
     * Dispatches on every assignment, even when the value is the same. In the shown code 0 comes
     * from start, 1 is the default and comes from stop, and 2 comes from doExited.
     */
    open var state: Int = 1
        set(value) {
            val position = field
            field = value
            onStateChange.dispatch(VehicleStateChangeEvent(this, value, position))
        }

    /**
     * Expects every event delta to be a LandscapeContextDelta; any other type makes the cast
     * throw.
     */
    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent?) {
            val delta = (value as DeltaEvent).delta as LandscapeContextDelta
            doLandscapeContextChange(delta)
        }
    }

    protected fun updateLight() {
        doUpdateLight()
    }

    protected open fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.lightChanged || delta.skyChanged) {
            doUpdateLight()
        }
    }

    /**
     * Sub-type 0 marks the vehicle pressed and calls doTapDown. Sub-type 1 clears the pressed flag
     * and, unless the vehicle is being dragged, stops the event from bubbling.
     */
    override fun doMotion(e: PixiEvent) {
        super.doMotion(e)
        val sub = e.getType2()
        when (sub) {
            0 -> {
                pressed = true
                doTapDown()
            }
            1 -> {
                pressed = false
                if (isDragged) return
                e.bubbles = false
            }
        }
    }

    /**
     * Subscribes first, then runs the subclass hook, then lights, so parts prepared in the hook
     * are included in the first tint.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        context.onChange.add(onLandscapeContextChange)
        doStageAddedBeforeLight()
        updateLight()
    }

    /**
     * Unsubscribes before the base removal, which pairs with the subscription in doStageAdded.
     */
    override fun doStageRemoved() {
        context.onChange.remove(onLandscapeContextChange)
        super.doStageRemoved()
    }

    override fun doTap(e: PixiEvent) {
        doTapSound()
    }

    /**
     * The default tints the whole content with one depth-based transform.
     */
    protected open fun doUpdateLight() {
        val deltaFactor = worldZ / landscapeView.projector.zoom
        val cf = content.requestColorTransform()
        context.computeColorTransform(cf, deltaFactor)
        content.applyColorTransform()
    }

    /**
     * Without a wheel radius, the rotated parts stay as they were. With one, the rotated part is
     * the wheel itself, or its "rotatedPart" child when the wheel is a non-empty container.
     */
    protected fun readWheels(container: DisplayContainer) {
        this.wheel1 = container.getChildByNameOrNull("wheel1")
        wheel2 = container.getChildByNameOrNull("wheel2")
        if (!wheelRadius.isNaN()) {
            wheel1RotatedPart = wheel1
            if (wheel1 is DisplayContainer && (wheel1 as DisplayContainer).children.size != 0) {
                wheel1RotatedPart = (wheel1 as DisplayContainer).getChildByNameOrNull("rotatedPart")
            }
            wheel2RotatedPart = wheel2
            if (wheel2 is DisplayContainer && (wheel2 as DisplayContainer).children.size != 0) {
                wheel2RotatedPart = (wheel2 as DisplayContainer).getChildByNameOrNull("rotatedPart")
            }
        }
    }

    /**
     * For example, 10 at vectorScale 2 and symbolScale 0.5 stays 10, which gives a factor of 0.1.
     * A NaN radius clears both the radius and the factor.
     */
    protected fun setWheelRadius(wheelRadius: Float) {
        if (wheelRadius.isNaN()) {
            this.wheelRadius = Float.NaN
            dxToAngleFactor = Float.NaN
            return
        }
        this.wheelRadius = wheelRadius * (landscapeView.vectorScale * symbolScale)
        dxToAngleFactor = 1 / this.wheelRadius
    }

    protected fun getWheelRadius(): Float {
        return wheelRadius
    }

    /**
     * The guard avoids a second dispatch when the vehicle is already in state 0.
     */
    open fun start() {
        if (state == 0) return
        state = 0
    }

    /**
     * Zeroes vx before the state change, so listeners see the vehicle already stopped.
     */
    protected open fun stop() {
        vx = 0f
        state = 1
    }

    /**
     * State signal: exited means it has left world.
     */
    override fun doExited() {
        state = 2
    }

    protected open fun doStageAddedBeforeLight() {

    }

    protected open fun doTapDown() {

    }

    protected open fun doTapSound() {

    }


    /**
     * Names that start with "/" are used as given; all others are prefixed with "yolib/". For
     * example, screenX 300 in a view 1200 wide gives a pan of -0.5. Playback throws when the
     * context has no soundManager.
     */
    fun startSound(name: String, volume: Float = 1f) {
        val dir = "yolib/"
        val path = if (name.startsWith("/")) name else dir + name
        with(landscapeView.context) {
            val soundManager = checkNotNull(this.soundManager)
            // Volume is scaled by 0.2. Pan maps screenX from 0..width to -1..1, and it exceeds
            // that range beyond the screen edges.
            soundPlayer?.playSound(path, volume * volumeSpaceFactor * 0.2f, screenX / landscapeView.width * 2 - 1)
        }
    }

    /**
     * The border lies soundFadeDistance off screen; for example, a fade of 500 puts it at -500,
     * and rightBorderX at width + 500.
     */
    val leftBorderX: Float
        get() = -soundFadeDistance

    fun getPreferredAx(): Float {
        return preferredAx
    }

    fun setPreferredAx(preferredAx: Float) {
        this.preferredAx = preferredAx
    }

    protected fun getPressed(): Boolean {
        return pressed
    }

    protected fun setPressed(pressed: Boolean) {
        this.pressed = pressed
    }

    val rightBorderX: Float
        get() = landscapeView.width + soundFadeDistance


}
