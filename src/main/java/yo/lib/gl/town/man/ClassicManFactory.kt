/*
 * Picks a random kind of Man for a requested type constant. RandomSource draws choose between
 * builder names from ClassicCreatureFactory, and the code then sets age, role or backpack.
 * createForType is the entry point: types it does not handle fall back to createAnyone, and the
 * requested type is stored on the result.
 */
package yo.lib.gl.town.man

import random.RandomSource

import app.random.RandomUtil.randomInt

import yo.lib.gl.town.creature.StreetCreatureContext

/**
 * Creates Man instances
 */
class ClassicManFactory(private var creatureContext: StreetCreatureContext) {
    /**
     * UNDEF, ANYONE and any value not in the when leave man null, so they get createAnyone.
     */
    fun createForType(type: Int): Man {
        var man: Man? = null
        when (type) {
            ADULT  -> man = createAdult()
            NO_KIDS  -> man = createNoKids()
            SCHOOLMATE   -> man = createSchoolmate()
            BEAR -> man = createBear()
            FOR_SIT -> man = createForSit()
            UNDEF  ->{}
            ANYONE -> {}
        }
        if (man == null) man = createAnyone()
        man.type = type
        return man
    }

    /**
     * name must resolve to a builder that yields a Man, or the cast throws. vectorScale is 0.35 of
     * the street's, e.g. 2 gives 0.7.
     */
    fun createMan(name: String): Man {
        val man = ClassicCreatureFactory.create(creatureContext, name) as Man
        man.vectorScale = creatureContext.streetLife.vectorScale * 0.35f
        return man
    }

    private fun createForSit(): Man {
        return createMan(if (RandomSource.nextFloat() < 0.5) "gentleman" else "woman")
    }

    private fun createKid(): Man {
        val s = (if (RandomSource.nextFloat() < 0.5) "boy" else "girl")
        val man = createMan(s)
        man.age = randomInt(8, 16).toFloat()
        return man
    }

    private fun createAdult(): Man {
        return createMan(if (RandomSource.nextFloat() < 0.5) "gentleman" else "woman")
    }

    /**
     * Girls get an age from randomInt(16, 18) and boys from randomInt(16, 20), while kids use
     * randomInt(8, 16).
     */
    private fun createYoungMan(): Man {
        val s = (if (RandomSource.nextFloat() < 0.5) "boy" else "girl")
        val man = createMan(s)
        if (s == "girl") {
            man.age = randomInt(16, 18).toFloat()
        } else if (s == "boy") {
            man.age = randomInt(16, 20).toFloat()
        }
        return man
    }

    private fun createSchoolmate(): Man {
        val man = createKid()
        man.manBody.backpack = true
        return man
    }

    private fun createBear(): Man {
        val man = createMan("gentleman")
        man.role = Gentleman.BEAR
        return man
    }

    /**
     * A draw below 0.7 gives an adult and anything else a young man, never a kid.
     */
    private fun createNoKids(): Man {
        return if (RandomSource.nextFloat() < 0.7) createAdult() else createYoungMan()
    }

    /**
     * One draw r picks: below 0.7 an adult, from 0.7 up to 0.9 a young man, otherwise a kid; e.g.
     * r = 0.85 gives a young man.
     */
    fun createAnyone(): Man {
        val r = RandomSource.nextFloat()
        if (r < 0.7) return createAdult()
        return if (r < 0.9) createYoungMan() else createKid()
    }

    fun dispose() {
    }

    companion object {
        const val UNDEF = -1
        const val ANYONE = 1
        const val ADULT = 2
        const val NO_KIDS = 3
        const val SCHOOLMATE = 4
        const val BEAR = 5
        const val FOR_SIT = 6

        /**
         * True only for FOR_SIT or ADULT when the man is a Gentleman or Woman; every other type
         * gives false.
         */
        @JvmStatic
        fun isOfType(man: Man, type: Int): Boolean {
            return (type == FOR_SIT || type == ADULT) && (man is Gentleman || man is Woman)
        }
    }
}
