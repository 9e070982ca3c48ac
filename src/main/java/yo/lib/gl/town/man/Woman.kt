/*
 * Sets a man up as a woman, with a woman armature body built lazily, six laugh sounds for taps,
 * and front sitting allowed.
 */
package yo.lib.gl.town.man

import app.util.IntFormat
import random.RandomSource
import yo.lib.gl.town.creature.StreetCreatureContext

class Woman(creatureContext: StreetCreatureContext) : Man(creatureContext) {

    init {
        val factory = creatureContext.armatureFactoryCollection.getOrCreateFactory("woman")
        factory.lazyDisplayObjects = true
        body = WomanBody(this, factory)
        val sounds = Array<String>(6) { "" }
        var i = 0
        while (i < sounds.size) {
            // Names run from woman_laugh- followed by 1 through 6 as formatted by IntFormat.
            sounds[i] = "woman_laugh-" + IntFormat.format(i + 1)
            i++
        }
        tapSoundNames = sounds
        canSitFront = true
    }

    override fun randomise() {
        if (randomHeight) {
            // Adds up to 10 percent height before the base randomise runs.
            identityScale = identityScale * (1 + RandomSource.random.nextFloat() * 0.1f)
        }
        super.randomise()
    }
}
