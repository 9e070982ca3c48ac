package app.clouds

import yo.lib.mp.gl.landscape.sky.SkyObject
import sky.Sky
import landscape.clouds.BackCloudLayer
import rs.lib.mp.pixi.TextureAtlas

/**
 * Holds the back and front cloud layers, created lazily on first access and sized to this
 * container.
 */
class CloudSkyContainer(sky: Sky, atlas: TextureAtlas) : SkyObject(sky) {
    val backLayer: SkyObject by lazy {
        BackCloudLayer(sky, atlas)
    }
    val frontLayer by lazy {
        BottomClouds(sky, atlas)
    }

    private var overlay: SkyObject? = null


    override fun doLayout() {
        backLayer.setSize(width, height)
        frontLayer.setSize(width, height)
        overlay?.setSize(width, height)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // backLayer is inserted at index 0 and frontLayer right after it, so frontLayer ends up above backLayer in the child order.
        addChildAt(backLayer, 0)
        addChildAt(frontLayer, 1)
    }

    override fun doContentVisible(b: Boolean) {
        // Only becoming visible triggers relayout; hiding does nothing.
        if (!b) return
        invalidate()
    }

}
