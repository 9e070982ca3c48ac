/*
 * Supplies the town's street traffic. Each randomise call picks one of ten weighted producers,
 * builds that car for the shared StreetLife and then lets the car randomise itself. Some producers
 * also set variant flags such as taxi, double-decker, hippie or police.
 */
package town

import app.random.RandomUtil
import app.random.WeightedCode
import app.util.Producer


import yo.lib.gl.town.car.Ambulance
import yo.lib.gl.town.car.Bus
import yo.lib.gl.town.car.Car
import yo.lib.gl.town.car.Fiat500
import yo.lib.gl.town.car.Hippobus
import yo.lib.gl.town.car.Kopeika
import yo.lib.gl.town.car.Lorry
import yo.lib.gl.town.car.Taxi
import yo.lib.gl.town.car.WvBug
import yo.lib.gl.town.street.CarFactory
import yo.lib.gl.town.street.StreetLife

class TownCarFactory(streetLife: StreetLife) : CarFactory(streetLife) {
	/**
	 * The weights add up to 0.9. Buses and hippobuses flip a fresh coin for their variant flag on
	 * each build.
	 */
	private val variants = listOf(
			WeightedCode(0.2f, Producer { -> WvBug(streetLife) }),
			WeightedCode(0.2f, Producer { -> Fiat500(streetLife) }),
			WeightedCode(0.1f, Producer { -> Kopeika(streetLife) }),
			WeightedCode(0.1f, Producer { -> Taxi(streetLife).apply { taxi = true } }),
			WeightedCode(0.2f, Producer { -> Lorry(streetLife) }),
			WeightedCode(0.05f, Producer { -> Bus(streetLife).apply { if (Math.random() < 0.5) doubleDecker = true } }),
			WeightedCode(0.01f, Producer { -> Hippobus(streetLife).apply { if (Math.random() < 0.5) hippie = true } }),
			WeightedCode(0.01f, Producer {
				// The police Fiat gets a lit beacon and a fixed speed range of 0.15 to 0.2.
				Fiat500(streetLife).apply {
					police = true
					setBeaconOn(true)
					speedRange.setRange(0.15f, 0.2f)
				}
			}),
			WeightedCode(0.01f, Producer { -> createAmbulance() }),
			WeightedCode(0.02f, Producer { -> createRover() })
	)

	override fun randomise(): Car {
		// the weighted choice runs the picked producer and returns the created car
		val result = RandomUtil.weightedChoice(variants) as Car
		result.randomise()
		return result
	}
}
