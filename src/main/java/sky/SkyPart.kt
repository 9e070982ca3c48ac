package sky

import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The part of a landscape view that shows its sky, behind the land.
 */
class SkyPart : LandscapePart("sky") {
    lateinit var skyView: ClassicSky
        private set

    override fun doInit() {
        skyView = ClassicSky(context)
        skyView.landscape = landscape
    }

    override fun doAttach() {
        if (!skyView.isAtlasLoaded) {
            // The stage loads the sky atlas with the other shared landscape textures.
            val textures = stage.landscapeTextures
            val atlasTask = textures.loadTask.let { textures.skyAtlasTask }
            if (atlasTask.isSuccess) skyView.setAtlas(checkNotNull(atlasTask.atlas))
        }
        container.addChild(skyView)
        skyView.setPlay(isPlay)
    }

    override fun doDetach() {
        container.removeChild(skyView)
    }

    override fun doPlay(play: Boolean) {
        skyView.setPlay(play)
    }

    /**
     * Where the sky's animation stands, in seconds from its start. [seek] jumps it there; the test
     * screens stop the sky and hold it at one moment this way.
     */
    var time = 0f
        private set

    fun seek(time: Float) {
        this.time = time
    }

    override fun doDispose() {
        if (this::skyView.isInitialized) skyView.dispose()
    }
}
