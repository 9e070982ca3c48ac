/*
 * A Gentleman street creature that owns a GiftParticleHost. A tap launches a gift burst, each tick
 * advances the particles, and exit or dispose releases the host's container.
 */
package yo.lib.gl.town.man.moroz

import rs.lib.mp.pixi.PixiEvent

import yo.lib.gl.town.creature.StreetCreatureContext
import yo.lib.gl.town.man.Gentleman

class Moroz(creatureContext: StreetCreatureContext) :Gentleman(creatureContext) {
    val particleHost: GiftParticleHost

    init {
        profileProjection = true
        canBeBig = false
        particleHost = GiftParticleHost(this)
    }


    override fun doDispose() {
        particleHost.dispose()
        super.doDispose()
    }


    override fun doExited() {
        super.doExited()
        // After exiting, the next launch builds a fresh container in whatever parent Moroz then
        // has.
        particleHost.dropParticleContainer()
    }


    override fun doTap(e: PixiEvent) {
        super.doTap(e)
        launchGifts()
    }


    override fun tick(ms: Long) {
        super.tick(ms)
        // Particles advance by the same ms, after the creature's own tick.
        particleHost.tick(ms)
    }

    override fun doNeedUmbrellaHand(): Boolean = role == MOROZ

    fun launchGifts() {
        particleHost.launchGifts()
    }

}
