/*
 * Base class for car factories. Subclasses override randomise to choose a car, and can use the
 * helpers for a preset ambulance, a rover that is sometimes fast, and a warm, dry weather check.
 */
package yo.lib.gl.town.street

import random.RandomSource
import yo.lib.gl.town.car.Ambulance
import yo.lib.gl.town.car.Car
import yo.lib.gl.town.car.Rover

open class CarFactory(streetLife: StreetLife) {
    protected var streetLife: StreetLife = streetLife

    protected fun createAmbulance():Ambulance {
        val result = Ambulance(streetLife)
        result.speedRange.setRange(.15f, .2f)
        result.setBeaconOn(true)
        return result
    }

    protected fun createRover() : Car {
        val result = Rover(streetLife)
        val r = RandomSource
        if (r.nextDouble() < 0.2) {
            result.speedRange.setRange(0.3f, 0.3f)
        }
        return result
    }

    /**
     * Returns true only when the feels-like temperature is at least 20 and there is no
     * precipitation. At 25 and dry it is true; at 25 with rain it is false.
     */
    protected fun isConvertableWeather(): Boolean {
        val weather = streetLife.context.weather
        if (weather.feelsLikeTemperature.safeValue < 20) return false
        val sky = weather.sky
        return if (sky.precipitation.have()) false else true
    }


    open fun randomise(): Car {
        throw IllegalStateException("CarFactory.randomise() not overridden")
    }

}
