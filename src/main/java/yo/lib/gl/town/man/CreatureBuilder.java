/*
 * Abstract factory whose subclasses build a StreetCreature from a StreetCreatureContext through
 * create.
 */
package yo.lib.gl.town.man;

import yo.lib.gl.town.creature.StreetCreature;
import yo.lib.gl.town.creature.StreetCreatureContext;

public abstract class CreatureBuilder {
    public abstract StreetCreature create(StreetCreatureContext streetCreatureContext);
}
