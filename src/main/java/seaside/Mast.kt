/*
 * Holds one mast sprite with the sway state that MastsPart reads and advances.
 */
package seaside

import rs.lib.mp.pixi.DisplayObject

class Mast(val dob: DisplayObject) {
    public var baseY = 0.0f
    public var angle = 0.0f
    public var amplitude = 0.0f  // in degrees
    public var angularSpeed = 0.0f // in radians
}
