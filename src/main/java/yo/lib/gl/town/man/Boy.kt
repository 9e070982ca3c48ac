/*
 * Boy variant of Man: it uses the "boy" armature factory with lazy display objects and a BoyBody,
 * and is aged 16.
 */
package yo.lib.gl.town.man

import yo.lib.gl.town.creature.StreetCreatureContext
import app.state.Devices

class Boy(creatureContext: StreetCreatureContext) : Man(creatureContext) {

    init {
        val factory = creatureContext.armatureFactoryCollection.getOrCreateFactory("boy")
        factory.lazyDisplayObjects = true
        body = BoyBody(this, factory)
        age = 16f
    }

    override fun randomise() {
        val vectorScale = vectorScale
        animationXSpeed = 15.6f / vectorScale
        animationZSpeed = 40.0f / vectorScale
        // The hit area height is multiplied by identityScale, so the age shrink has to happen
        // before it.
        identityScale *= AnthropoUtil.getInfantScaleForAge(age)
        super.randomise()
        setSizeWithHitArea(10 * Devices.density, 15 * Devices.density * identityScale)
    }

}
