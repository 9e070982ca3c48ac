/*
 * Supplies the Stage factory that wraps each renderer passed to create in a new LandscapeStage.
 */
package yo.wallpaper

import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import app.landscape.stage.LandscapeStage

class PixiRendererFactory internal constructor() : Stage.StageFactory {
    override fun create(renderer: MpPixiRenderer): Stage {
        return LandscapeStage(renderer)
    }
}
