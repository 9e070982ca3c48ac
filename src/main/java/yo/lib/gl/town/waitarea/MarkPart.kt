/*
 * Landscape part that draws a flat coloured rectangle as a marker, sized by vectorWidth and
 * vectorHeight times the part's vector scale.
 */
package yo.lib.gl.town.waitarea

import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.core.LandscapePart

class MarkPart (path:String) : LandscapePart(path) {

    var vectorWidth = 20f
    var vectorHeight = 8f
    var color = 0x328FE1
    override fun doCreateDob(): DisplayObject? {
        val vectorScale = vectorScale
        val result = ColorQuad()
        result.name = "pin"
        result.setColor(color)
        result.setSize(vectorWidth * vectorScale, vectorHeight * vectorScale)
        // The pivot sits at the left edge and at the full height, so the part's position anchors
        // the quad's bottom-left corner.
        result.pivotX = 0f
        result.pivotY = result.getHeight()
        return result
    }
}
