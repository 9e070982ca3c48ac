/*
 * Holds the outline polygon a flock samples points within; set it before use.
 */
package yo.lib.gl.effects.sheep

import app.polygon.Polygon

class SheepArea {
    lateinit var outline: Polygon
}
