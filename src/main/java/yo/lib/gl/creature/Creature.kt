package yo.lib.gl.creature

import app.common.DebugFlags
import app.common.Log2
import observable.LandscapeContextDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.pixi.Rect2
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.model.weather.MomentWeather
import kotlin.math.abs

/**
 * The context must hold a landscape view; checkNotNull throws IllegalStateException otherwise.
 */
open class Creature(creatureContext: CreatureContext) :
    LandscapeActor(checkNotNull(creatureContext.landscapeView), DisplayContainer()) {
    /**
     * Creature may have updated vector scale from landscape
     */
    @JvmField
    var vectorScale: Float = 0f

    @JvmField
    var profileProjection: Boolean = false

    /**
     * multiplier for walking vector array, velocity vector and timeScale
     */
    var speed: Float = 1f
        set(value) {
            // Skipping an equal value avoids recomputing the animation time scale.
            if (field == value) return
            field = value
            updateTimeScale()
        }

    /**
     * NaN marks that no speed has been set.
     */
    var preferredSpeed = Float.NaN

    /**
     * target speed to accelerate to
     */
    @JvmField
    var targetSpeed = Float.NaN

    /**
     * speed acceleration
     */
    @JvmField
    var acceleration = Float.NaN

    /**
     * animation speed ratio along x to actor vx property. 1 means that it does not
     * affect movement speed.
     */
    @JvmField
    var animationXSpeed = 1f

    /**
     * animation speed ratio along z to actor vz property. 1 means that it does not
     * affect movement speed.
     */
    @JvmField
    var animationZSpeed = 1f

    /**
     * extended to update vx, vz and the animation time scale
     */
    override fun setScale(value: Float) {
        // vx, vz and time scale all depend on scale, so all three are recomputed on every set.
        super.setScale(value)
        updateXSpeed()
        updateZSpeed()
        updateTimeScale()
    }

    /**
     * base scale factor used to be sure that player has always the same height
     * despite of managed landscape view scale
     */
    var identityScale: Float = 1f
        set(value) {
            if (field == value) return
            field = value
            // Assigning scale runs its setter, so speeds and time scale follow the new identity
            // scale.
            scale = value
        }

    var body: CreatureBody
        get() = _body
        set(value) {
            _body = value
            // The listener is added to each new body without being removed from the old one, so a
            // replaced body keeps notifying this creature.
            _body.onArmatureChange.add(onArmatureChange)
        }

    override var direction: Int
        get() = super.direction
        set(value) {
            super.direction = value
            updateXSpeed()
            updateZSpeed()
        }

    protected lateinit var _body: CreatureBody
    private val onArmatureChange = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            doArmatureChange()
        }
    }

    /**
     * if true, creature can drag up
     */
    var canDragUp: Boolean = true

    /**
     * if this is true, creature can drag horizontally
     */
    var canDragHorizontally = false

    var isParachuteOpen: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            // Runs only on a real change of the flag, never on an equal value.
            doParachuteSwitch(isParachuteOpen)
        }

    /**
     * pivot point the parachute is attached at
     */
    val parachutePivotPoint: PointF2 by lazy { doParachutePivotPoint() }

    protected var tempPoint: PointF2 = PointF2()

    /**
     * weather taken from the creature context, if it has one
     */
    @JvmField
    protected var testWeather: MomentWeather? = null

    init {
        setInteractive(true)
        if (landscapeView.hasProjector()) {
            projector = landscapeView.projector
        }
        if (creatureContext.weather != null) {
            this.testWeather = creatureContext.weather
        }
        isZOrderUpdateEnabled = true
        // The creature is not disposed automatically on exit.
        toDisposeOnExit = false
    }

    private fun updateTimeScale() {
        // Larger scale slows the animation; for example speed 1, animationXSpeed 1, scale 2 and
        // divisor 1 give a time scale of 0.5. abs keeps a negative scale from reversing the
        // animation.
        val timeScale = speed * animationXSpeed / abs(scale) / DebugFlags.speedDivisor
        this._body.setTimeScale(timeScale)
    }

    override fun doAdded() {
        super.doAdded()

        this.landscapeView.context.onChange.add(handleLandscapeContextChange)
        // A width below 1 is only logged; the creature is still added.
        if (this.width < 1) {
            Log2.warning("width < 1")
        }
        updateLight()
    }

    override fun doDispose() {
        // The body is disposed before its listener is removed, and a running script is cancelled
        // before being cleared.
        this._body.dispose()
        this._body.onArmatureChange.remove(onArmatureChange)
        this.parent?.removeChild(this)
        val script = script
        if (script != null) {
            if (script.isRunning) {
                script.cancel()
            }
            this.script = null
        }
        super.doDispose()
    }

    override fun doRemoved() {
        // Must match the add in doAdded so a removed creature stops receiving landscape context
        // changes.
        this.landscapeView.context.onChange.remove(handleLandscapeContextChange)
        super.doRemoved()
    }

    private val handleLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent?) {
            // The cast throws if a null event is dispatched.
            onLandscapeContextChange(value as DeltaEvent)
        }
    }

    protected open fun onLandscapeContextChange(e: DeltaEvent) {
        if (this.isDisposed) return

        // The delta must be a LandscapeContextDelta or this cast throws.
        val d = e.delta as LandscapeContextDelta

        if (d.all || d.light) {
            updateLight()
        }
    }

    fun setSizeWithHitArea(w: Float, h: Float) {
        width = w
        height = h
        // The hit rect is in unscaled local units, anchored at the bottom centre: for w 40, h 60,
        // scale 2 it is (-10, -30, 20, 30).
        val unscaledWidth = w / scale
        val unscaledHeight = h / scale
        hitRect = Rect2(-unscaledWidth / 2, -unscaledHeight, unscaledWidth, unscaledHeight)
    }

    protected open fun doArmatureChange() {
        // override me
    }

    /**
     * Override in a particular creature to define
     *
     * @return pivot point the parachute is attached at
     */
    open fun doParachutePivotPoint(): PointF2 {
        return PointF2(0f, 0f)
    }

    protected open fun doParachuteSwitch(isParachuteOpen: Boolean) {
        // override me
    }

    protected fun updateLight() {
        // Without a projector there is no zoom to compute the light ratio from, so lighting is
        // left unchanged.
        if (!landscapeView.hasProjector()) return

        val zoomRatio: Float = this.worldZ / landscapeView.projector.zoom
        val colorTransform = this._body.display.requestColorTransform()
        landscapeView.context.computeColorTransform(colorTransform, zoomRatio)
        _body.display.applyColorTransform()
    }

    fun updateXSpeed() {
        // directionSign gives the sign of vx, so the direction sets which way the creature walks.
        vx = speed * zScale * directionSign.toFloat()
    }

    fun updateZSpeed() {
        // For example speed 2, animationXSpeed 1, animationZSpeed 0.5 give vz = 4 times
        // directionSign.
        vz = speed * animationXSpeed / animationZSpeed * directionSign.toFloat()
    }

    companion object {
        @JvmField
        var ourNameCounter: Int = 0
    }
}
