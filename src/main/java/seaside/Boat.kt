/*
 * Wraps a boat sprite so that setting speed derives horizontal velocity vx = speed * 20 and flips
 * the sprite when the boat moves left. For example, speed -0.5 gives vx -10 and a flipped sprite.
 * vx follows speed only through the setter, so the initial 1.0 is not applied until speed is
 * assigned a different value.
 */
package seaside

import rs.lib.mp.gl.actor.Dob
import rs.lib.mp.pixi.DisplayObject

public class Boat(dob: DisplayObject) : Dob(dob) {
    /*
    Positive means moving to the right
     */
    public var speed: Float = 1.0f
        set(value) {
            if (field == value) return
            field = value
            updateFlip()
        }
    
    private fun updateFlip() {
        this.vx = speed * 20
        isFlipX = vx < 0
    }
    
    init {
        name = "boat"
    }
    companion object {
    }
}
