/*
 * Spawns motorbikes with riders onto the street. doSpawn picks a type by a weighted random index
 * over probabilities, randomise builds either a Harley or a Vespa with a driver and sometimes a
 * passenger, and the bike is then placed and started. Each rider comes from ClassicCreatureFactory
 * and is made non-interactive, kept at normal size, given no projector and put at the bike's
 * worldZ before its own randomise call. Each rider is then posed on the Sit armature at a named
 * animation frame. Spawning is gated by local hour and season, and the base class spawn delay is
 * set from DELAY_RANGE.
 */
package yo.lib.gl.town.street

import dragonBones.Armature
import random.RandomSource
import app.common.FloatRange
import app.random.RandomUtil
import yo.lib.gl.town.man.ClassicCreatureFactory
import yo.lib.gl.town.man.Gentleman
import yo.lib.gl.town.man.GentlemanBody
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManBody
import yo.lib.gl.town.motorbike.Harley
import yo.lib.gl.town.motorbike.Motorbike
import yo.lib.gl.town.motorbike.Vespa

class MotorbikesController(streetLife: StreetLife) : AbstractStreetSpawnController(streetLife) {
    /**
     * Relative weights for RandomUtil.weightedIndex in doSpawn. The array is sized by COUNT, so
     * each type id (VESPA, HARLEY) has exactly one slot, filled in init.
     */
    @JvmField
    var probabilities = FloatArray(COUNT)

    init {
        delayRange = DELAY_RANGE
        probabilities[VESPA] = 0.9f
        probabilities[HARLEY] = 0.1f
    }

    /**
     * Builds a Harley at its preferred speed with a gentleman driver in the BIKER role. A woman
     * passenger is added only in warm weather and on a 25% roll.
     */
    private fun randomiseHarley(): Motorbike {
        val harley = Harley(streetLife)
        harley.randomise()
        harley.vx = harley.preferredVx

        var creature = ClassicCreatureFactory.create(streetLife.creatureContext, "gentleman") as Man
        var body = creature.body as GentlemanBody
        creature.setInteractive(false)
        creature.canBeBig = false
        creature.projector = null
        creature.worldZ = harley.worldZ
        creature.role = Gentleman.BIKER
        creature.randomise()

        // The pose is chosen after creature.randomise, and four right-side bones of the Sit
        // armature are then hidden on the driver.
        val armature = creature.body.selectArmature("Sit") as Armature
        armature.getAnimation().gotoAndStop("harley_driver")
        var bone = armature.findBone("ShoulderRight")
        bone.setVisible(false)
        bone = armature.findBone("ForearmRight")
        bone.setVisible(false)
        bone = armature.findBone("ThighRight")
        bone.setVisible(false)
        bone = armature.findBone("LegRight")
        bone.setVisible(false)

        harley.selectDriver(creature)

        val t = streetLife.context.weather.feelsLikeTemperature.safeValue
        val random = RandomSource.Default
        // Both conditions must hold. At t = 20, a roll of 0.2 adds a passenger, while at t = 18 no
        // roll does, because the comparison is strict.
        if (random.nextFloat() < 0.25 && t > 18) {
            creature = ClassicCreatureFactory.create(streetLife.creatureContext, "woman") as Man
            var body2 = creature.body as ManBody
            creature.setInteractive(false)
            creature.canBeBig = false
            creature.projector = null
            creature.worldZ = harley.worldZ
            // The passenger copies this exact driver skin tone only when the driver has it, and
            // then only on a 70% roll. The value is written before the passenger's randomise call.
            if (body.skinTone == 5592405) {
                if (random.nextFloat() < 0.7) {
                    body2.skinTone = 5592405
                }
            }
            creature.randomise()

            val armature = creature.body.selectArmature("Sit") as Armature
            armature.getAnimation().gotoAndStop("harley_passenger")

            harley.selectPassenger(creature)
        }

        return harley
    }

    /**
     * Builds a Vespa whose driver wears a helmet half the time. A helmet gets a visor at 0.5,
     * glass only when there is no visor, and the bike's colour on a 70% roll. A passenger is added
     * on a 50% roll, whatever the weather.
     */
    private fun randomiseVespa(): Motorbike {
        val vespa = Vespa(streetLife)
        vespa.randomise()
        vespa.vx = vespa.preferredVx

        var creature = ClassicCreatureFactory.create(streetLife.creatureContext, "gentleman") as Man
        var body = creature.body as GentlemanBody
        val random = RandomSource.Default
        creature.setInteractive(false)
        creature.canBeBig = false
        creature.projector = null
        creature.worldZ = vespa.worldZ

        if (random.nextFloat() < 0.5) {
            body.selectHelmet()
            body.helmetVisor = random.nextFloat() < 0.5
            if (!body.helmetVisor) {
                body.helmetGlass = random.nextFloat() < 0.5
            }
            if (random.nextFloat() < 0.7) {
                body.hatColor = vespa.getColor()
            }
        }
        creature.randomise()

        val armature = creature.body.selectArmature("Sit") as Armature
        armature.getAnimation().gotoAndStop("vespa_driver")
        val bone = armature.findBone("ShoulderRight")
        bone.setVisible(false)
        val bone2 = armature.findBone("ForearmRight")
        bone2.setVisible(false)

        vespa.selectDriver(creature)

        if (random.nextFloat() < 0.5) {
            creature = ClassicCreatureFactory.create(streetLife.creatureContext, "woman") as Man
            val body2 = creature.body as ManBody
            creature.setInteractive(false)
            creature.canBeBig = false
            creature.projector = null
            creature.worldZ = vespa.worldZ
            if (body.skinTone == 5592405) {
                if (random.nextFloat() < 0.7) {
                    body2.skinTone = 5592405
                }
            }
            // A helmeted driver raises the passenger's helmet chance from 0.5 to 0.8. Visor, glass
            // and colour are then rolled as for the driver.
            val passengerHelmetChance = if (body.hasHelmet()) 0.8f else 0.5f
            if (random.nextFloat() < passengerHelmetChance) {
                body2.selectHelmet()
                body2.helmetVisor = random.nextFloat() < 0.5
                if (!body2.helmetVisor) {
                    body2.helmetGlass = random.nextFloat() < 0.5
                }
                if (random.nextFloat() < 0.7) {
                    body2.hatColor = vespa.getColor()
                }
            }
            creature.randomise()

            val armature = creature.body.selectArmature("Sit") as Armature
            armature.getAnimation().gotoAndStop("vespa_passenger")
            vespa.selectPassenger(creature)
        }

        return vespa
    }

    override fun doCanSpawn(): Boolean {
        val localHour = this.streetLife.context.moment.getLocalRealHour()
        val seasonId = this.streetLife.context.day.seasonId
        // Spawning is allowed only after 7:00 local time and outside winter.
        return localHour > 7f && localHour < 24f && seasonId != "winter"
    }

    /**
     * outside is passed straight to randomiseLocation. The bike is started only after it has been
     * placed.
     */
    override fun doSpawn(outside: Boolean) {
        val motorbike = randomise(RandomUtil.weightedIndex(probabilities))
        motorbike.randomiseLocation(outside)
        motorbike.start()
    }

    /**
     * Any type other than HARLEY, including out-of-range values, yields a Vespa.
     */
    fun randomise(type: Int): Motorbike {
        return if (type == HARLEY) {
            randomiseHarley()
        } else {
            randomiseVespa()
        }
    }

    /**
     * Returns 1 with probability 0.1 and 0 otherwise.
     */
    override fun doProvidePopulateCount(): Int {
        return if (RandomSource.Default.nextFloat() < 0.1) 1 else 0
    }

    companion object {
        /**
         * Bounds of 5000 to 120000 (2 * 60000), assigned to delayRange in init.
         */
        private val DELAY_RANGE = FloatRange(5000f, 2 * 60000f)
        // Motorbike type ids are assigned in declaration order
        private var COUNT: Int = 0
        /**
         * VESPA gets 0 and HARLEY gets 1, leaving COUNT at 2. The companion is initialised before
         * any controller is built, so probabilities always has both slots.
         */
        @JvmField
        val VESPA = COUNT++
        @JvmField
        val HARLEY = COUNT++
    }
}
