/*
 * Base class for rideable motorbikes: a street vehicle that carries an optional driver and
 * passenger as child actors and disposes them with itself. Subclasses must assign driverSitPoint
 * and passengerSitPoint in their init, because selectDriver and selectPassenger read those
 * lateinit points. Each tap changes the preferred speed, and each tick steers the actual speed
 * toward it and moves the bike, but only while state is 0.
 */
package yo.lib.gl.town.motorbike

import app.random.RandomUtil
import app.random.RandomUtil.randomElement
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.PointF2
import yo.lib.gl.town.car.CarColor
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.street.StreetLife
import yo.lib.gl.town.vehicle.StreetVehicle

open class Motorbike(streetLife: StreetLife, symbolName: String) : StreetVehicle(streetLife, symbolName, 0.35f) {
    protected lateinit var driverSitPoint: PointF2
    protected lateinit var passengerSitPoint: PointF2
    private var driver: Man? = null
    private var passenger: Man? = null
    private var tapCount = 0

    override fun doDispose() {
        driver?.let {
            if (!it.isDisposed) it.dispose()
        }
        passenger?.let {
            if (!it.isDisposed) it.dispose()
        }
        super.doDispose()
    }

    // Taps cycle through: slow down, slow down, speed up
    override fun doTap(e: PixiEvent) {
        super.doTap(e)
        // Each case reads the vx at that moment, so with vx 0.1 the first tap asks for 0.05. The
        // third tap asks for four times whatever vx has become by then.
        preferredVx = if (tapCount % 3 == 0) vx / 2 else vx
        preferredVx = if (tapCount % 3 == 1) vx / 2 else preferredVx
        preferredVx = if (tapCount % 3 == 2) vx * 4 else preferredVx
        tapCount++
    }

    override fun randomise() {
        super.randomise()
        if (color1 == -1) color1 = RandomUtil.randomElement(CarColor.BUG)
    }

    fun selectDriver(man: Man) {
        // Selecting the same man again does nothing, so he is neither disposed nor added a second
        // time.
        if (driver === man) return
        driver?.let {
            it.dispose()
        }
        driver = man
        man.worldX = driverSitPoint.x
        man.worldY = driverSitPoint.y
        addChild(man)
    }

    fun selectPassenger(man: Man) {
        if (passenger === man) return
        passenger?.dispose()
        passenger = man
        man.worldX = passengerSitPoint.x
        man.worldY = passengerSitPoint.y
        addChild(man)
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        if (state == 0) {
            tickSpeed(dt.toFloat(), preferredVx, preferredAcceleration)
            tickMotion(dt.toFloat())
        }
    }
}
