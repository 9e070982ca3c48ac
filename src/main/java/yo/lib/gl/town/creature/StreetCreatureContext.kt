/*
 * Fills the creature context from a street life's view, landscape and armature factories, and
 * throws at construction if the factories are null.
 */
package yo.lib.gl.town.creature

import yo.lib.gl.creature.CreatureContext
import yo.lib.gl.town.street.StreetLife

class StreetCreatureContext(val streetLife: StreetLife) : CreatureContext() {

    init {
        landscapeView = streetLife.view
        landscape = streetLife.landscape
        armatureFactoryCollection = checkNotNull(streetLife.armatureFactoryCollection)
    }

}
