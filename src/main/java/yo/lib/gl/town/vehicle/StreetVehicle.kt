/*
 * A vehicle that drives along a street lane, built from a sprite symbol found by name.
 * setStreetLocation places it on a lane and sets its depth, direction and starting x. It then
 * registers the vehicle with the street life and with the lane's street, and tints it. On each
 * frame, tickSpeed eases vx toward a preferred speed without overshooting, and tickMotion moves
 * screenX, turns the wheels and signals exit beyond the border. doUpdateLight tints the body parts
 * and the optional headlight and ground light from the landscape context. doDispose undoes the
 * street registration and releases the engine sound.
 */
package yo.lib.gl.town.vehicle

import app.common.DebugFlags
import app.common.FloatRange
import app.common.Orientation
import app.random.RandomUtil
import app.task.SoundClip
import color.ColorTransformUtil
import random.RandomSource
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.PointF2
import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.street.StreetLane
import yo.lib.gl.town.street.StreetLife
import yo.lib.gl.town.street.StreetLocation

/**
 * The content is looked up by symbolName in streetLife.actorsSpriteTree and cast to DisplayObject,
 * so a missing symbol makes construction throw.
 */
open class StreetVehicle(@JvmField val streetLife: StreetLife, symbolName: String, private val symbolScale: Float = 1f) : Vehicle(streetLife.view, streetLife.actorsSpriteTree.findDob(symbolName) as DisplayObject, symbolScale) {
    private var headLightMc: DisplayObject? = null
    private var groundLightMask: DisplayObject? = null
    private var groundLightPoint: PointF2? = null
    private var engineSoundLoop: SoundClip? = null
    @JvmField
    var lane: StreetLane? = null
    /**
     * Starts as the measured width of the content and can be replaced by setVectorIdentityWidth;
     * boundsWidth multiplies it by abs(scaleX).
     */
    private var identityWidth = Float.NaN
    @JvmField
    var honkSoundNames: Array<String>? = null
    @JvmField
    var tapSoundNames: Array<String>? = null
    /**
     * Tint for the "colorLayer" child; doUpdateLight multiplies it by the light transform.
     */
    @JvmField
    var color1 = -1
    /**
     * Tint for the "colorLayer2" child, combined the same way as color1.
     */
    @JvmField
    var color2 = -1
    @JvmField
    protected var preferredAcceleration = Float.NaN
    /**
     * Scratch transform that doUpdateLight refills for each color layer.
     */
    @JvmField
    protected var v: FloatArray = ColorTransformUtil.create()
    /**
     * Plain lighting transform for the vehicle's depth, applied to the body, front, back, wheels
     * and shadow.
     */
    @JvmField
    protected var light: FloatArray = ColorTransformUtil.create()
    /**
     * Transform computed with the "light" variant; it is used for the rear light, the ground mask
     * and the headlight at night.
     */
    @JvmField
    protected var airLight: FloatArray = ColorTransformUtil.create()
    @JvmField
    protected var isDark = false
    /**
     * Reused by layoutGroundLight so that positioning the ground light each frame allocates no
     * point.
     */
    private val tempPoint = PointF2()
    val speedRange: FloatRange
    private var body: DisplayObject? = null
    private var front: DisplayObject? = null
    private var back: DisplayObject? = null
    private var colorLayer1: DisplayObject? = null
    private var colorLayer2: DisplayObject? = null

    /**
     * All speeds and distances are in vector units scaled by vectorScale. For example, with scale
     * 2 the speed range becomes 0.16..0.30, acceleration 0.0002 and the fade distance 1000. Parts
     * are looked up by child name, and any that are missing stay null and are skipped later.
     */
    init {
        // The shared counter appends a number to the content name, so two vehicles from the same
        // symbol still get different names.
        name = "${content.name}-${ourInstanceCounter++}"
        identityWidth = DisplayUtils.getWidth(content)
        vx = 0f
        projector = streetLife.view.projector
        isZOrderUpdateEnabled = true
        val scale = landscapeView.vectorScale
        speedRange = FloatRange(DEFAULT_SPEED_RANGE.start * scale, DEFAULT_SPEED_RANGE.end * scale)
        preferredAcceleration = DEFAULT_ACCELERATION * scale
        soundFadeDistance = 500f * scale
        body = container.getChildByNameOrNull("body")
        front = container.getChildByNameOrNull("front")
        back = container.getChildByNameOrNull("back")
        colorLayer1 = container.getChildByNameOrNull("colorLayer")
        colorLayer2 = container.getChildByNameOrNull("colorLayer2")
    }

    /**
     * Places the ground light mask at the headlight position plus groundLightPoint. It converts
     * that point from vehicle space to global space, then into the mask parent's space. It does
     * nothing unless the headlight, the offset and the mask are all set, and it throws if the mask
     * has no parent.
     */
    private fun layoutGroundLight() {
        val headLight = headLightMc ?: return
        val groundLightPoint = groundLightPoint ?: return
        val lightMask = groundLightMask ?: return
        val point = tempPoint
        point.x = headLight.x + groundLightPoint.x
        point.y = headLight.y + groundLightPoint.y
        val globalPoint = localToGlobal(point, point)
        val localPoint = checkNotNull(lightMask.parent).globalToLocal(globalPoint, globalPoint)
        lightMask.x = localPoint.x
        lightMask.y = localPoint.y
    }

    /**
     * The mask is detached, the vehicle is taken out of its lane's street and the engine loop is
     * released before the base disposal runs.
     */
    override fun doDispose() {
        val groundLightMask = groundLightMask
        if (groundLightMask != null) {
            groundLightMask.parent?.removeChild(groundLightMask)
            this.groundLightMask = null
        }
        if (lane != null) {
            lane!!.street.remove(this)
            lane = null
        }
        if (engineSoundLoop != null) {
            engineSoundLoop!!.onRelease()
            engineSoundLoop = null
        }
        super.doDispose()
    }

    /**
     * Wheels are read only once the vehicle is on stage. Rotated wheel parts are found only if
     * setWheelRadius was called before this.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        readWheels(container)
    }

    /**
     * deltaFactor scales the lighting by depth; for example, worldZ 400 at zoom 2 gives 200. The
     * headlight and ground mask are shown only when the context reports night.
     */
    override fun doUpdateLight() {
        val context = landscapeView.context
        isDark = context.isNight
        val deltaFactor = worldZ / landscapeView.projector.zoom
        context.computeColorTransform(light, deltaFactor)
        context.computeColorTransform(airLight, deltaFactor, "light")
        body?.colorTransform = light
        front?.colorTransform = light
        back?.colorTransform = light
        wheel1?.colorTransform = light
        wheel2?.colorTransform = light
        if (colorLayer1 != null) {
            ColorTransformUtil.setFromColor(v, color1)
            ColorTransformUtil.multiply(v, light)
            colorLayer1!!.colorTransform = v
        }
        if (colorLayer2 != null) {
            ColorTransformUtil.setFromColor(v, color2)
            ColorTransformUtil.multiply(v, light)
            colorLayer2!!.colorTransform = v
        }
        headLightMc?.let {
            it.isVisible = isDark
            it.colorTransform = if (isDark) airLight else light
        }
        container.getChildByNameOrNull("rear_light")?.colorTransform = airLight
        container.getChildByNameOrNull("shadow")?.colorTransform = light

        groundLightMask?.let {
            it.isVisible = isDark
            it.colorTransform = airLight
        }
    }

    /**
     * Honks at full volume; a null name picks a random honk sound.
     */
    protected fun honk(name: String? = null) {
        honk(name, 1f)
    }

    /**
     * Keeps an already chosen preferredVx and only fills it from speedRange when it is NaN.
     */
    open fun randomise() {
        if (preferredVx.isNaN()) preferredVx = RandomUtil.randomInRange(speedRange)
    }

    /**
     * Picks a random index from streetLife.carStreetIndices and treats that road as a CarStreet.
     * On a two-lane street, lane 1 is chosen when nextFloat() is at least 0.5; otherwise, and on
     * streets with any other lane count, lane 0 is chosen. An empty index array makes the lookup
     * throw.
     */
    fun randomiseLane(): StreetLane  {
        val i = streetLife.carStreetIndices
        val r = RandomSource.Default
        val index = i[(r.nextFloat() * streetLife.carStreetIndices.size).toInt()]
        val street = streetLife.roads[index] as CarStreet
        var n = if (street.lanes.size == 2 && !(r.nextFloat() < 0.5)) 1 else 0
        return street.lanes[n]
    }

    /**
     * Forwards the play flag to the engine loop's setPaused when an engine loop exists.
     */
    override var isPlay: Boolean
        get() = super.isPlay
        set(play) {
            super.isPlay = play
            val engineSoundLoop = engineSoundLoop
            if (engineSoundLoop != null) {
                engineSoundLoop.setPaused(play)
            }
        }

    /**
     * Scales the bounds like init does; for example, (0.1, 0.2) at vectorScale 1.5 gives
     * 0.15..0.30. A preferredVx that is already set is not changed.
     */
    protected fun setSpeedRange(min: Float, max: Float) {
        val scale = landscapeView.vectorScale
        speedRange.setRange(min * scale, max * scale)
    }

    /**
     * Does nothing when the vehicle is already on this lane, so a repeated call does not move it.
     * The lane must be non-null, or checkNotNull throws.
     */
    fun setStreetLocation(loc: StreetLocation) {
        val lane = checkNotNull(loc.lane)
        val screenX = loc.x
        val anchor = loc.anchor
        val worldZ = loc.z
        if (this.lane === lane) {
            return
        }
        if (this.lane != null) {
            streetLife.removeActor(this)
        }
        this.lane = lane
        if (preferredVx.isNaN()) {
            preferredVx = RandomUtil.randomInRange(speedRange)
        }
        val random = RandomSource.Default
        val zRand = random.nextFloat()
        // A NaN z picks a random depth inside the lane; for example, z1 100, z2 140 and a random
        // value of 0.25 give 110.
        val z = if (worldZ.isNaN()) lane.z1 + (lane.z2 - lane.z1) * zRand else worldZ
        this.worldZ = z
        var direction = lane.direction
        // When countryTrafficSide is 1 and neither debug flag is set, the lane direction is passed
        // through Orientation.toRotation.
        if (!DebugFlags.skipSideSwap && !DebugFlags.skipSideSwapCheck && streetLife.countryTrafficSide == 1) {
            direction = Orientation.toRotation(direction)
        }
        this.direction = direction
        var x = screenX
        // Anchor 1 with direction 2 starts at leftBorderX. Anchor 1 with any other direction, or
        // anchor 2, starts at rightBorderX. Any other anchor keeps loc.x.
        if (anchor == 1 || anchor == 2) {
            x = if (anchor == 1 && direction == 2) {
                leftBorderX
            } else {
                rightBorderX
            }
        }
        val xReal = doFindVacantX(x)
        this.screenX = xReal
        // The position is final before the ground light is laid out and the vehicle is registered
        // and lit.
        layoutGroundLight()
        streetLife.addActor(this)
        lane.street.add(this)
        doUpdateLight()
    }

    /**
     * The ground light offset is given in symbol units and stored scaled by vectorScale *
     * symbolScale. It is relative to the headlight and read by layoutGroundLight.
     */
    protected fun setVectorGroundLightPoint(x: Float, y: Float) {
        val vectorScale = landscapeView.vectorScale * symbolScale
        if (groundLightPoint == null) groundLightPoint = PointF2()
        val point = checkNotNull(groundLightPoint)
        point.x = x * vectorScale
        point.y = y * vectorScale
    }

    /**
     * The identity width is scaled the same way, for example 40 at vectorScale 2 and symbolScale
     * 0.5 stays 40.
     */
    protected fun setVectorIdentityWidth(identityWidth: Float) {
        val vectorWidth = identityWidth
        this.identityWidth = vectorWidth * (landscapeView.vectorScale * symbolScale)
    }

    /**
     * Moves by vx * dt in the direction of directionSign and turns each wheel by dx *
     * dxToAngleFactor. For example, vx 0.1 and dt 16 give dx 1.6, which is 0.2 for a wheel radius
     * of 8. Exit is reported only when the vehicle passes the border it is heading toward.
     */
    protected fun tickMotion(dt: Float) {
        val dx = vx * dt
        val dir = directionSign
        val screenX = screenX + dx * dir
        this.screenX = screenX
        val angle = dx * dxToAngleFactor
        if (wheel1RotatedPart != null) {
            wheel1RotatedPart!!.rotation += angle
        }
        if (wheel2RotatedPart != null) {
            wheel2RotatedPart!!.rotation += angle
        }

        layoutGroundLight()
        if (dir > 0 && screenX > rightBorderX || dir < 0 && screenX < leftBorderX) {
            exited()
        }
    }

    /**
     * Steps vx toward preferredVx by acceleration * dt. The step is taken only if the vehicle
     * would still be short of the target afterward; otherwise vx snaps to the target. For example,
     * vx 0.10 toward 0.12 at 0.0001 for dt 16 gives 0.1016, while vx 0.1195 would overshoot and is
     * set to 0.12. A NaN target leaves vx unchanged.
     */
    protected fun tickSpeed(dt: Float, preferredVx: Float, acceleration: Float) {
        if (preferredVx.isNaN()) return
        val vx = this.vx
        if (vx == preferredVx) return
        var ax = if (vx < preferredVx) acceleration else -acceleration
        val deltaVx = ax * dt
        if ((preferredVx - (vx + deltaVx)) * deltaVx > 0) {
            this.vx += deltaVx
        } else {
            this.vx = preferredVx
        }
    }

    /**
     * With no name, a random entry of honkSoundNames is used, and nothing plays when that array is
     * null.
     */
    fun honk(name: String?, vol: Float) {
        var honkName = name
        if (honkName == null) {
            if (honkSoundNames == null) return
            honkName = RandomUtil.randomElement(honkSoundNames!!)
        }
        startSound(honkName, vol)
    }

    /**
     * With inside true, anchor 1 is set, so setStreetLocation starts the vehicle at a border.
     * Otherwise x is random between leftBorderX and rightBorderX. Without a lane, randomiseLane
     * picks one.
     */
    @JvmOverloads
    fun randomiseLocation(inside: Boolean, lane: StreetLane? = null) {
        val loc = StreetLocation()
        loc.lane = lane ?: randomiseLane()
        if (inside) {
            loc.anchor = 1
        } else {
            val r = RandomSource.Default
            loc.x = leftBorderX + (rightBorderX - leftBorderX) * r.nextFloat()
        }
        setStreetLocation(loc)
    }

    /**
     * Lets subclasses shift the starting x; the base version keeps it.
     */
    protected open fun doFindVacantX(x: Float): Float {
        return x
    }

    override fun doTapSound() {
        tapSound()
    }

    /**
     * With no tap names, honk receives null and falls back to a random honk sound.
     */
    private fun tapSound() {
        honk(tapSoundNames?.let { RandomUtil.randomElement(it) })
    }

    val boundsWidth: Float
        get() = identityWidth * Math.abs(scaleX)

    /**
     * The "HeadLight" symbol must exist, or the cast throws, while the ground mask is optional and
     * added at half alpha. groundLightMask is assigned even when the mask is null. The mask only
     * moves after setVectorGroundLightPoint has been called.
     */
    protected fun addHeadlight(x: Float, y: Float) {
        val vectorScale = landscapeView.vectorScale * symbolScale
        val headLight = streetLife.actorsSpriteTree.findDob("HeadLight") as DisplayObject
        headLight.x = x * vectorScale
        headLight.y = y * vectorScale
        headLight.name = "head_light"
        headLightMc = headLight
        addChild(headLight)
        val lightMask = streetLife.actorsSpriteTree.findDob("GroundHeadLightMask")
        if (lightMask != null) {
            lightMask.name = "ground_light_mask"
            lightMask.alpha = 0.5f
            addChild(lightMask)
        }
        this.groundLightMask = lightMask
    }



    companion object {
        /**
         * Shared by all instances and only ever increased; it is used for unique names.
         */
        private var ourInstanceCounter = 0
        protected const val DEFAULT_ACCELERATION = 0.0001f
        protected val DEFAULT_SPEED_RANGE = FloatRange(0.08f, 0.15f)
    }
}
