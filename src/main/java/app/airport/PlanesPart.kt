package app.airport

import rs.lib.mp.pixi.SpriteTree
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The airport's planes. Each [PlanePart] stands in a group under this part and builds its dob
 * from the shared aircraft sprite tree into this part's container.
 */
class PlanesPart(name: String = "planes") : LandscapePart(name) {
    /**
     * The aircraft sprite tree; null until the stage's textures have loaded it.
     */
    val spriteTree: SpriteTree?
        get() = stage.landscapeTextures.aircraftsTask.spriteTree
}
