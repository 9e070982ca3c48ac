/*
 * Picks the kind and setup of each car that the street life spawns. weightedFactories pairs a
 * weight with a producer that builds and configures one car; RandomUtil.weightedChoice picks among
 * them. randomise calls pickWeightedCar and then lets the car randomise itself. In convertible
 * weather, pickWeightedCar first has a 10% chance to return a style 1 MorrisMinor instead. The
 * weights add up to 1.45, not 1.
 */
package app.town.americana

import app.random.RandomUtil
import app.random.WeightedCode
import app.util.Producer
import yo.lib.gl.town.car.Bus
import yo.lib.gl.town.car.Car
import yo.lib.gl.town.car.Fiat500
import yo.lib.gl.town.car.FordCrown
import yo.lib.gl.town.car.Hippobus
import yo.lib.gl.town.car.Lorry
import yo.lib.gl.town.car.Mustang
import yo.lib.gl.town.car.MorrisMinor
import yo.lib.gl.town.car.Pobeda
import yo.lib.gl.town.car.SchoolBus
import yo.lib.gl.town.car.Taxi
import yo.lib.gl.town.car.WvBug
import yo.lib.gl.town.street.CarFactory
import yo.lib.gl.town.street.StreetLife

/**
 * Plugged into CarsController by AmericanaStreetLife.doCreateCarsController.
 */
class WeightedCarFactory(streetLife: StreetLife) : CarFactory(streetLife) {
    // Car producers with their relative weights
    private val weightedFactories: List<WeightedCode> =
        listOf(
         WeightedCode(
            0.2f,
            object : Producer {
                override fun run(): Any {
                     return Pobeda(streetLife)
                }
            }
        ),

        WeightedCode(
            0.2f,
            object : Producer {
                override fun run(): Any {
                    val car: Mustang = Mustang(streetLife)
                    // Each Mustang gets style 1 or 0 at random and speeds between 0.1 and 0.3.
                    car.style = RandomUtil.randomElement(intArrayOf(1, 0))
                    car.speedRange.setRange(0.1f, 0.3f)
                    return car
                }
            }
        ),

        WeightedCode(
            0.1f,
            object : Producer {
                override fun run(): Any {
                     return FordCrown(streetLife)
                }
            }
        ),
        WeightedCode(
            0.1f,
            object : Producer {
                override fun run(): Any {
                     return MorrisMinor(streetLife)
                }
            }
        ),
        WeightedCode(
            0.1f,
            object : Producer {
                override fun run(): Any {
                    val car: MorrisMinor = MorrisMinor(streetLife)
                    // A second MorrisMinor entry that fixes style 2; the plain entry above keeps
                    // the default style.
                    car.style = 2
                    return car
                }
            }
        ),
        WeightedCode(
            0.1f,
            object : Producer {
                override fun run(): Any {
                    val car: Taxi =  Taxi(streetLife)
                    // Same Taxi class as the 0.2 entry below; here taxi is false, there it is
                    // true.
                    car.taxi = false
                    return car
                }
            }
        ),
        WeightedCode(
            0.05f,
            object : Producer {
                override fun run(): Any {
                     return WvBug(streetLife)
                }
            }
        ),
        WeightedCode(
            0.05f,
            object : Producer {
                override fun run(): Any {
                     return Fiat500(streetLife)
                }
            }
        ),
        WeightedCode(
            0.2f,
            object : Producer {
                override fun run(): Any {
                    val car: Taxi =  Taxi(streetLife)
                    car.taxi = true
                    return car
                }
            }
        ),
        WeightedCode(
            0.05f,
            object : Producer {
                override fun run(): Any {
                    val car: Lorry =  Lorry(streetLife)
                    // Sets the hot dog style's probability to 0.6 for this lorry.
                    car.styleProbabilities[Lorry.HOT_DOG] = 0.6f
                    return car
                }
            }
        ),
        WeightedCode( 0.05f, object : Producer {
                override fun run(): Any {
                     return Bus(streetLife)
                }
            }  ),
        WeightedCode( 0.01f, object : Producer {
            override fun run(): Any {
                val car: Hippobus =  Hippobus(streetLife)
                // About half of these buses get hippie set to true.
                if (Math.random() < 0.5) car.hippie = true
                return car
            }
        }  ),
        WeightedCode( 0.1f, object : Producer {
            override fun run(): Any {
                 return SchoolBus(streetLife)
            }
        }  ),
        WeightedCode( 0.03f, object : Producer {
            override fun run(): Any {
                // Police car: a FordCrown with its beacon on and a narrow 0.15 to 0.2 speed range.
                val car: FordCrown =  FordCrown(streetLife)
                car.police = true
                car.setBeaconOn(true)
                car.speedRange.setRange(0.15f, 0.2f)
                return car
            }
        }  ),
        WeightedCode( 0.01f, object : Producer {
            override fun run(): Any {
                return createAmbulance()
            }
        }),

        WeightedCode( 0.1f, object : Producer {
            override fun run(): Any {
                return createRover()
            }
        }),
    )

        /**
         * The convertible-weather check runs before the weighted list, so in such weather the list
         * is used in only 90% of calls.
         */
        private fun pickWeightedCar(): Car {
            if (isConvertableWeather() && Math.random() < 0.10) {
                val car: MorrisMinor = MorrisMinor(streetLife)
                car.style = 1
                return car
            }

            // Throws ClassCastException if a producer returns something that is not a Car.
            return RandomUtil.weightedChoice(weightedFactories) as Car
        }

        /**
         * car.randomise() runs after the producer's settings are applied.
         */
        override fun randomise(): Car {
            var car: Car = pickWeightedCar()
            car.randomise()
            return car
        }
    }
