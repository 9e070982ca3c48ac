/*
 * Pairs a building display object with its lights layer: the lights are inserted just above it in
 * the same parent at the same position, and dispose removes and disposes them.
 */
package yo.lib.gl.effects.building

import rs.lib.mp.pixi.DisplayObject
import yo.lib.gl.effects.building.lights.BuildingLights

class Building {

    var dob: DisplayObject
    var lights: BuildingLights

    constructor(dob: DisplayObject, lights: BuildingLights) {
        this.dob = dob
        this.lights = lights

        // Requires the object to already have a parent; index + 1 places the lights directly after
        // it.
        val parent = dob.requireParent()
        val index = parent.children.indexOf(this.dob)
        parent.addChildAt(this.lights, index + 1)
        this.lights.x = this.dob.x
        this.lights.y = this.dob.y

        this.lights.name = "lights_" + this.dob.name

    }

    fun dispose() {
        dob.requireParent().removeChild(lights)
        lights.dispose()
    }
}
