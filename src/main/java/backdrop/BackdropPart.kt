package backdrop

import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The part of a photo view that holds its backdrop, behind the content.
 */
class BackdropPart : LandscapePart("backdrop") {
    override fun doCreateDob(): DisplayObject = BackdropView()
}
