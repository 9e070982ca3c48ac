/*
 * A carriage of a PassengerTrain, built from a display container whose named parts are found in
 * init. A part missing from the container makes its non-null cast throw. randomise colours the
 * wall with the train's carriage colour, shows doorways only between carriages, and seats random
 * passengers beneath the glass. doUpdateLight recolours the body, wheels and glass from the
 * landscape context by depth, and tick turns the wheels with train speed before the base Van tick.
 */
package yo.lib.gl.town.train

import color.ColorTransform
import color.ColorTransformUtil

import random.RandomSource

import observable.LandscapeContext

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.SpriteTree

import yo.lib.mp.gl.landscape.core.LandscapeView

internal class Carriage(train: PassengerTrain, val spriteTree: SpriteTree, landscapeView: LandscapeView, dob: DisplayObject, private val passengerFactory: PassengerFactory) : Van(train, landscapeView, dob) {
    val body: DisplayContainer
    private val leftDoorway: DisplayObject
    private val rightDoorway: DisplayObject
    val glass: DisplayObject

    private val backGlass: DisplayObject
    private val backWall: DisplayObject
    private val wall: DisplayObject
    private val top: DisplayObject
    private val label: DisplayObject
    private val lightCt: FloatArray
    val airCt: FloatArray
    val v: FloatArray

    var first = false

    var last = false


    override fun doTapDown() {
        // Train states 1 and 3 play the applause sound; every other state plays the ouch sound.
        if (train!!.state == 1 || train!!.state == 3) {
            startSound("bus_applause", 10f)
        } else {
            startSound("bus_ouch", 10f)
        }
    }

    private fun addRandomPassenger(x: Float, y: Float, direction: Int) {
        val man = passengerFactory!!.randomisePassenger()
        man.autodispose = true
        // the passenger goes below the glass, so it is seen through it
        val passengerX = x
        val passengerY = y
        // Inserting at the glass index places the passenger just before the glass in child order,
        // so the glass is drawn over it; without a glass child this throws.
        val glassIndex = container.getChildIndexByName("glass")
        var isPassengerToCoverInLevel = glassIndex != -1
        if (!isPassengerToCoverInLevel) {
            throw IllegalStateException("glass not found in the Carriage")
        }
        man.setX(passengerX)
        man.setY(passengerY)
        man.direction = direction
        container.addChildAt(man, glassIndex)
    }

    /**
     * Seats random passengers, more of them the higher the train's passenger density
     */
    private fun randomisePassengers() {
        // There are five seat pairs, and each seat is filled with probability 0.9 times the
        // density. For example, a density of 0.5 gives 0.45 per seat. For i = 2, a left seat x is
        // 179.65 plus up to 4, and a right seat is 208 minus up to 4, both scaled by vectorScale.
        val vs = landscapeView.vectorScale
        val density = (train as PassengerTrain).passengerDensity
        val step = 47f
        for (i in 0..4) {
            val seatY = -48f * vs

            // for left row of seats
            val p1 = 0.9f * density
            var r = RandomSource.random
            if (r!!.nextFloat() < p1) {
                val seatX = step * i + 85.65f + 4f * r!!.nextFloat()
                addRandomPassenger(vs * seatX, seatY, 2)
            }

            // for right row of seats
            val p2 = 0.9f * density
            r = RandomSource.random
            if (r!!.nextFloat() < p2) {
                val seatX = step * i + 114f - 4f * r!!.nextFloat()
                addRandomPassenger(vs * seatX, seatY, 1)
            }
        }
    }

    fun randomise() {
        var ct = wall!!.requestColorTransform()
        val train = train as PassengerTrain
        ColorTransformUtil.setColor(ct, train.carriageColor)
        wall.applyColorTransform()
        // The first carriage hides its left doorway and the last hides its right one; when the
        // train has no doorways, both are hidden.
        leftDoorway.setVisible(!first && train.haveDoorways)
        rightDoorway.setVisible(!last && train.haveDoorways)
        val smet = train.carriageColor
        randomisePassengers()
    }

    override fun doUpdateLight() {
        // Depth is world z divided by the projector zoom. lightCt lights the body and wheels,
        // while airCt, taken from the "light" layer, is combined with a tint into the glass
        // transform.
        val depth = worldZ / landscapeView.projector.zoom
        LandscapeContext.applyTransform(context, lightCt, depth)
        LandscapeContext.applyTransform(context, airCt, depth, "light")
        body.setColorTransform(lightCt)
        wheel1?.setColorTransform(lightCt)
        wheel2?.setColorTransform(lightCt)
        backGlass.setAlpha(0.5f)
        backGlass.setColor(0x555555)
        backWall.setColor(0x555555)
        val ct = glass.requestColorTransform()
        // Night and day use different tint colours and alphas, 0.1 at night and 0.3 by day.
        if (context.isNight) {
            ColorTransform.tint(v, 0xffffff, ColorTransform.withAlpha(0x8C7F41, 0.1f))
            ColorTransformUtil.combine(v, airCt, ct)
        } else {
            ColorTransform.tint(v, 0xffffff, ColorTransform.withAlpha(0x73898C, 0.3f))
            ColorTransformUtil.combine(v, airCt, ct)
        }
        glass.applyColorTransform()
    }

    override fun tick(dt: Long) {
        // The rotation step is the train's x speed times dt times dxToAngleFactor, negated, so the
        // wheels turn in step with the train's movement.
        val angleToSpeed = -(train!!.vx * dt) * dxToAngleFactor
        val r1 = wheel1RotatedPart
        if (r1 != null) {
            r1.setRotation(r1.getRotation() + angleToSpeed)
        }
        val r2 = wheel2RotatedPart
        if (r2 != null) {
            r2.setRotation(r2.getRotation() + angleToSpeed)
        }
        super.tick(dt)
    }

    init {
        body = container.getChildByNameOrNull("body") as DisplayContainer
        leftDoorway = body!!.getChildByNameOrNull("leftDoorway") as DisplayObject
        rightDoorway = body!!.getChildByNameOrNull("rightDoorway") as DisplayObject
        glass = container.getChildByNameOrNull("glass") as DisplayObject
        backGlass = container.getChildByNameOrNull("backGlass") as DisplayObject
        backWall = container.getChildByNameOrNull("backWall") as DisplayObject
        wall = body!!.getChildByNameOrNull("wall") as DisplayObject
        top = body!!.getChildByNameOrNull("top") as DisplayObject
        label = body!!.getChildByNameOrNull("label") as DisplayObject
        lightCt = ColorTransformUtil.createColorTransform()
        airCt = ColorTransformUtil.createColorTransform()
        v = ColorTransformUtil.createColorTransform()
        val vs = landscapeView!!.vectorScale
        // Coupling offset and wheel radius are both scaled by vectorScale; readWheels runs last,
        // after the container parts are in place.
        attachX = 349.55f * vs
        setWheelRadius(14.5f * vs)
        top.setColor(0x888888)
        label.setAlpha(0.8f)
        readWheels(container)
    }
}
