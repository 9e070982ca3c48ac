/*
 * Drag script that exposes its actor typed as Car for subclasses.
 */
package yo.lib.gl.town.car

import rs.lib.mp.gl.actor.DragScript

open class CarScript(car: Car) : DragScript(car) {
    var car: Car = actor as Car
        protected set
}
