package water

import app.belneto.WaterLayer
import rs.lib.mp.task.Task

/**
 * Gets a water layer ready to be shown: starts loading its wave frames on the landscape's
 * renderer, then hands the layer on in [layer]. A cancelled task disposes its layer and lets go
 * of it ([layer] becomes null), since no one else holds it yet.
 */
class WaterTask(layer: WaterLayer) : Task() {
    var layer: WaterLayer? = layer
        private set

    init {
        name = "WaterTask"
    }

    override fun doStart() {
        val layer = checkNotNull(layer)
        layer.loadWaves(layer.landscapeView.renderer)
        done()
    }

    override fun doCancel() {
        layer?.dispose()
        layer = null
    }
}
