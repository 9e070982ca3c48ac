package app.landscape.stage

import rs.lib.mp.pixi.MpBitmapTextureLoadTaskFactory
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.PixiTextureTask
import rs.lib.mp.pixi.RenderTextureDrawer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.task.CompositeTask

/**
 * Owns the shared landscape textures; each lateinit task field is assigned only once loadTask
 * is first read, so touching a field before that throws.
 */
class LandscapeTextureRepo(
    val renderer: MpPixiRenderer
) {
    lateinit var skyAtlasTask: TextureAtlasLoadTask

    lateinit var overcastTextureTask: PixiTextureTask

    lateinit var starTextureTask: PixiTextureTask

    lateinit var waveTextureTask: PixiTextureTask

    lateinit var rainTextureTask: PixiTextureTask

    lateinit var snowTextureTask: PixiTextureTask

    lateinit var landscapeShareTask: SpriteTreeLoadTask

    lateinit var rainbowTextureTask: PixiTextureTask

    /**
     * The sky's textures: this repository's.
     */
    fun getSkyTextures(): LandscapeTextureRepo = this

    /**
     * The rainbow's colour gradient, once loaded.
     */
    fun getRainbowTexture(): MpTexture = rainbowTextureTask.requiredTexture

    lateinit var aircraftsTask: SpriteTreeLoadTask

    /**
     * The birds' wing-beat frames ("SimpleBird").
     */
    lateinit var birdTextures: SpriteTreeLoadTask

    /**
     * The weather icons, regions "weather_icons_large_NN" in the order of WeatherIcon's indices.
     */
    lateinit var weatherIconsTask: TextureAtlasLoadTask

    /**
     * Built on first access; every child task is added to one composite so callers can wait on a
     * single task for all textures.
     */
    val loadTask: CompositeTask by lazy {
        CompositeTask().apply {
            name = "YCoreTextureRepo"

            // The trailing 4 is passed to each atlas and sprite-tree loader alike; its meaning
            // lies in those loader classes.
            val sky = TextureAtlasLoadTask(renderer, "landscape/sky/sky", 4)
            add(sky)
            skyAtlasTask = sky

            val share = SpriteTreeDiskLoadTask(renderer, "landscape/share/landscape_share", 4)
            add(share)
            landscapeShareTask = share

            val aircrafts = SpriteTreeDiskLoadTask(renderer, "landscape/share/aircrafts", 4)
            add(aircrafts)
            aircraftsTask = aircrafts

            val birds = SpriteTreeDiskLoadTask(renderer, "landscape/share/birds", 4)
            add(birds)
            birdTextures = birds

            val overcast = MpBitmapTextureLoadTaskFactory.createBitmapLoadTaskForPath(renderer, "landscape/sky/oc1.png")
            // Priorities differ per bitmap (34, 4, 2); they are only assigned here and are read by
            // the task machinery.
            overcast.priority = 34
            add(overcast)
            overcastTextureTask = overcast

            val star = MpBitmapTextureLoadTaskFactory.createBitmapLoadTaskForPath(renderer, "landscape/sky/star.png")
            star.priority = 2
            add(star)
            starTextureTask = star

            val wave = MpBitmapTextureLoadTaskFactory.createBitmapLoadTaskForPath(renderer, "landscape/share/wave.png")
            wave.priority = 4
            add(wave)
            waveTextureTask = wave

            val rain = MpBitmapTextureLoadTaskFactory.createBitmapLoadTaskForPath(renderer, "landscape/sky/rain.png")
            rain.priority = 2
            add(rain)
            rainTextureTask = rain

            val snow = MpBitmapTextureLoadTaskFactory.createBitmapLoadTaskForPath(renderer, "landscape/sky/snow.png")
            snow.priority = 2
            add(snow)
            snowTextureTask = snow

            val rainbow = MpBitmapTextureLoadTaskFactory.createBitmapLoadTaskForPath(renderer, "landscape/sky/rainbow_gradient.png")
            rainbow.priority = 4
            add(rainbow)
            rainbowTextureTask = rainbow

            val icons = TextureAtlasLoadTask(renderer, "landscape/share/weather_icons_large", 4)
            add(icons)
            weatherIconsTask = icons
        }
    }

    /**
     * The icon of the given name in the shared icon atlas (the weather icons' atlas).
     */
    fun getTexture(name: String): RenderTextureDrawer = weatherIconsTask.atlas.getRegion(name)

    /**
     * Does nothing unless the composite finished successfully, so a failed or unfinished load
     * leaves every texture alive.
     */
    fun dispose3() {
        // Reading loadTask here creates the tasks if they were never requested, so the lateinit
        // fields below are always set.
        if (!loadTask.isSuccess) return

        skyAtlasTask.dispose()

        // Bitmap tasks free their texture before the task itself; atlas and sprite-tree tasks are
        // disposed through the task alone.
        overcastTextureTask.requiredTexture.dispose()
        overcastTextureTask.dispose()

        starTextureTask.requiredTexture.dispose()
        starTextureTask.dispose()

        waveTextureTask.requiredTexture.dispose()
        waveTextureTask.dispose()

        rainTextureTask.requiredTexture.dispose()
        rainTextureTask.dispose()

        snowTextureTask.requiredTexture.dispose()
        snowTextureTask.dispose()

        landscapeShareTask.dispose()
        aircraftsTask.dispose()
        birdTextures.dispose()

        rainbowTextureTask.requiredTexture.dispose()
        rainbowTextureTask.dispose()

        weatherIconsTask.dispose()

        // The composite goes last, after every child it holds.
        loadTask.dispose()
    }

    /** The water's textures, as the water parts ask for them. */
    inner class WaterTextures {
        /** The shared wave texture of the wave sheets. */
        fun getWaveTexture(): MpTexture = waveTextureTask.getRequiredTexture()

        fun getWaterTexture(): MpTexture = getWaveTexture()

        fun getTexture(): MpTexture = getWaveTexture()

        /** The shared landscape sprite tree ("landscape_share"), null until it has loaded. */
        val spriteTree: SpriteTree?
            get() = landscapeShareTask.spriteTree
    }

    private val waterTextures = WaterTextures()

    fun getWater(): WaterTextures = waterTextures

    fun getWaterTextures(): WaterTextures = waterTextures

    fun getTextureSet(): WaterTextures = waterTextures

    @get:JvmName("textureSetValue")
    val textureSet: WaterTextures
        get() = waterTextures

    fun getLandscapeAtlas(): WaterTextures = waterTextures
}
