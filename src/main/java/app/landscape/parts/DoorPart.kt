package app.landscape.parts

import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * A house's door as a part of its own: the house drops the door its art carries and adds this one
 * at the door's place (vectorX, vectorY); the door's actor, when there is one, goes into its "door"
 * container.
 */
class DoorPart : LandscapePart("door")
