/*
 * Builds a street man figure from the "gentleman" armature and gives it a role drawn at random,
 * weighted by the weather temperature. randomise either sets up the BEAR role (fixed height,
 * profile projection, no umbrella, a single tap sound) or adds up to a tenth of extra height,
 * reads the temperature, draws a role if none is set yet, and then calls the parent. On tap, a
 * bear plays its sound and doubles its speed; other roles use the parent's handling. doToast works
 * only while the current script is a ManCafeScript.
 */
package yo.lib.gl.town.man

import dragonBones.ArmatureFactory

import app.util.FloatMath
import app.util.IntFormat

import app.random.RandomUtil

import app.common.Log2

import random.RandomSource

import rs.lib.mp.pixi.PixiEvent

import yo.lib.gl.town.cafe.ManCafeScript
import yo.lib.gl.town.creature.StreetCreatureContext

open class Gentleman(creatureContext: StreetCreatureContext) : Man(creatureContext) {

    init {
        val factory: ArmatureFactory = creatureContext.armatureFactoryCollection.getOrCreateFactory("gentleman")
        factory.lazyDisplayObjects = true
        body = GentlemanBody(this, factory)
        // The loop fills six names, numbered 1 to 6 with IntFormat, so index 0 becomes
        // "man_laugh-" plus the formatted 1.
        val tapSounds = Array(6) { "" }
        for ((i, _) in tapSounds.withIndex()) {
            tapSounds[i] = "man_laugh-" + IntFormat.format(i + 1)
        }
        tapSoundNames = tapSounds
        canSitFront = true
    }

    /**
     * The weights cover indices 0 to 6 only, so BEAR, MOROZ and CLAUS are never drawn here. At 15
     * the capitalist weight is 0.5 and the default role 0 gets 0.4. At 22 they become 0 and 0.9.
     * With requireSit, capitalist and soldier both get 0, which leaves role 0 at 0.9.
     */
    private fun randomiseRole(temperature: Float) {
        val pRole = FloatArray(DEFAULT_ROLE_COUNT)
        var pCapi = if (this.requireSit) 0f else 0.5f * FloatMath.mapRange(temperature, 15f, 22f, 1f, 0f)
        pRole[CAPITALIST] = pCapi
        pRole[0] = 0.9f - pCapi
        pRole[SOLDIER] = if (this.requireSit) 0f else 0.1f
        // Bubba and summer costume both have weight 0 at 20 and rise to 0.1 at 25.
        val pBubba = 0.1f * FloatMath.mapRange(temperature, 20f, 25f, 0f, 1f)
        pRole[BUBBA] = pBubba
        pRole[SUMMER_COSTUME] = 0.1f * FloatMath.mapRange(temperature, 20f, 25f, 0f, 1f)
        pRole[BIKER] = 0.05f
        pRole[TRAIN_ENGINEER] = 0.05f
        this.role = RandomUtil.weightedIndex(pRole)
    }

    /**
     * A bear doubles speed and calls updateXSpeed, then returns before the parent's tap handling.
     */
    override fun doTap(e: PixiEvent) {
        val tapResponseId = this.role
        if (tapResponseId == BEAR) {
            makeTapSound()
            speed = speed * 2
            updateXSpeed()
            return
        }
        super.doTap(e)
    }

    override fun doToast() {
        // When another kind of script is attached, the call only logs a warning and does nothing
        // else.
        if (script !is ManCafeScript) {
            Log2.warn("Man.doToast(), myScript is not ManCafeScript, skipped")
            return
        }
        (script as ManCafeScript).requestToast()
    }

    override fun randomise() {
        var tapResponseId = this.role
        // These flags and the single "kalinka" sound are set before super.randomise() runs, and
        // the rest of this method is skipped.
        if (tapResponseId == BEAR) {
            this.randomHeight = false
            this.profileProjection = true
            this.canHoldUmbrella = false
            tapSoundNames = arrayOf("kalinka")
            super.randomise()
            return
        }
        if (this.randomHeight) {
            // If nextFloat returns 0.5, identityScale grows by 5%.
            identityScale = identityScale * (1 + RandomSource.nextFloat() * 0.1f)
        }
        val temperature: Float = this.getWeather().temperature.value
        // A NaN temperature is only logged, and it is still passed on to randomiseRole.
        if (temperature.isNaN()) {
            Log2.warn("Gentleman temperature is NaN")
        }
        // A role is drawn only while role is still 0, so any role set earlier is kept.
        if (this.role == 0) {
            randomiseRole(temperature)
        }
        super.randomise()
    }

    companion object {
        @JvmField
        val CAPITALIST = 1

        @JvmField
        val BUBBA = 2

        @JvmField
        val SUMMER_COSTUME = 3

        @JvmField
        val SOLDIER = 4

        @JvmField
        val BIKER = 5

        @JvmField
        val TRAIN_ENGINEER = 6

        @JvmField
        val BEAR = 7

        @JvmField
        val MOROZ = 8

        @JvmField
        val CLAUS = 9

        /**
         * Role ids run from 0 (the default) to 9, so ROLE_COUNT covers ten ids. DEFAULT_ROLE_COUNT
         * is 7 and limits random draws to ids 0 to 6.
         */
        private var ROLE_COUNT = 10

        private val DEFAULT_ROLE_COUNT = TRAIN_ENGINEER + 1
    }
}
