/*
 * Defines a street vehicle with a random cute color whose wheels start at random angles. It plays
 * a random baby sound on tap and advances its motion only while state is 0.
 */
package yo.lib.gl.town.carriage

import kotlin.math.PI
import kotlin.random.Random
import app.random.RandomUtil
import app.util.IntFormat
import rs.lib.mp.pixi.PixiEvent
import yo.lib.gl.town.car.CarColor
import yo.lib.gl.town.car.CarSound
import yo.lib.gl.town.street.StreetLife
import yo.lib.gl.town.vehicle.StreetVehicle

class Carriage(streetLife: StreetLife) : StreetVehicle(streetLife, "CarriageSymbol", 0.35f) {
    private var tapCount = 0
    protected override fun doStageAdded() {
        super.doStageAdded()
        // Random.nextFloat() * 360 gives degrees, which are converted to radians, so each wheel
        // starts between 0 and 2π.
        checkNotNull(wheel1).rotation = (Random.nextFloat() * 360 * PI / 180).toFloat()
        checkNotNull(wheel2).rotation = (Random.nextFloat() * 360 * PI / 180).toFloat()
    }

    protected override fun doTap(e: PixiEvent) {
        super.doTap(e)
        tapCount++
    }

    protected override fun doTapSound() {
        startSound("baby-" + IntFormat.format(RandomUtil.randomInt(1, 10)), 1f)
    }

    override fun tick(l: Long) {
        super.tick(l)
        if (state == 0) tickMotion(l.toFloat())
    }

    /**
     * Left empty, so the base step that runs before lighting does not run for carriages.
     */
    override fun doStageAddedBeforeLight() {}

    init {
        setVectorIdentityWidth(85f)
        setWheelRadius(11.975f)
        color1 = RandomUtil.randomElement(CarColor.CUTE!!)!!
        honkSoundNames = CarSound.CUTE
    }

    override fun doDispose() {
        super.doDispose()
    }
}
