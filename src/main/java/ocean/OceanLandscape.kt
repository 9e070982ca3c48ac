/*
 * Builds an ocean landscape. doInit creates the view, the water layer, the ocean-life part and the
 * seagull birds. doContentInit configures the water layer from the custom JSON and from device
 * quality, and doContentReady adds the projection and reflection. doPreload runs the sound and
 * sample downloads on a worker thread next to the water preload, under a timeout. applyCustomJson
 * and updateOceanLifeVisibility, rerun on info and context changes, decide from the JSON flags and
 * the season what is shown.
 */
package ocean

import app.common.App
import app.state.Devices
import app.gl.Projection2
import app.gpu.GpuInfo
import reflect.ReflectionSource
import rs.lib.mp.file.FilePath
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.ThreadTask
import rs.lib.mp.task.TimeoutTask
import app.belneto.OceanSoundController
import app.belneto.OceanSoundController.OceanLoops
import app.belneto.WaterLayer
import water.WaterTask
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeReflection
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.BirdPart
import yo.lib.mp.model.appdata.AppdataFileDownloadTask
import yo.lib.mp.model.landscape.LandscapeInfoDelta

class OceanLandscape() : Landscape() {
    lateinit var waterLayer: WaterLayer
    lateinit var oceanLifePart: OceanLandscape2
    private lateinit var birdsPart: BirdPart
    lateinit var reflection: LandscapeReflection
    var soundTask: OceanLoops? = null

    /**
     * This field is set from the fishAndShips JSON flag and read by updateOceanLifeVisibility, so
     * applyCustomJson must run before that method.
     */
    private var fishAndShips = false

    /**
     * This holds the local file of the downloaded ocean sample. It is set only when that download
     * succeeds and stays null otherwise.
     */
    var resultFile: FilePath? = null

    /** The ocean's life, as the debug panel names it. */
    val oceanView: OceanLandscape2
        get() = oceanLifePart

    override fun prepareShot(shotId: String, callback: Runnable) {
        oceanLifePart.clear()
        oceanLifePart.spawnDayObjects()
        callback.run()
    }

    override fun playTrack(trackId: String) {
        oceanLifePart.clear()
        oceanLifePart.onTrackChanged(trackId)
    }

    /**
     * Cancelling the sound task is posted to the same thread controller that the preload's worker
     * task uses.
     */
    override fun doDispose() {
        waterLayer.dispose()
        App.getThreadController().post({ soundTask?.cancel()})
        super.doDispose()
    }

    /**
     * Order matters here: the water layer needs the view, and the ocean-life part needs the water
     * layer. birdsPart is always added at this point, and applyCustomJson removes it again when
     * fishAndShips is false.
     */
    override fun doInit() {
        landscapeView = LandscapeView(this)
        landscapeView.setOrigin(0f, 0f)
        landscapeView.setZoom(1.0f)
        waterLayer = WaterLayer(landscapeView)
        oceanLifePart = OceanLandscape2(waterLayer)
        rootPart.add(oceanLifePart)
        birdsPart = BirdPart(300f, "birds", "life")
        birdsPart.baseY = -100f
        birdsPart.birdName = "seagull"
        birdsPart.vectorHeight = 0f
        rootPart.add(birdsPart)
        reflection = LandscapeReflection(context)
    }

    /**
     * The sand flag defaults to true and ice to false. Subsurface scattering, global foam and
     * shadow foam follow the quality check, and interactive water also needs half-float support.
     * The layer becomes the container's first child.
     */
    override fun doContentInit() {
        val json = checkNotNull(landscapeInfo).customJson
        val sand = JsonUtil.getBoolean(json, "sand", true)
        val ice = JsonUtil.getBoolean(json, "ice", false)
        val container = rootPart.container

        waterLayer.reflection = reflection
        waterLayer.x = 0f
        waterLayer.y = 0f
        waterLayer.setSize(viewWidth, viewHeight)
        val r = renderer
        val highQuality = isHighQualityAllowed()
        waterLayer.setSssEnabled(highQuality)
        waterLayer.setBeachEnabled(sand)
        waterLayer.setDeepWater(false)
        waterLayer.setLocalFoam(true)
        waterLayer.setGlobalFoam(highQuality)
        waterLayer.setShadowFoam(highQuality)
        val interactive = highQuality and r.isHalfFloatSupported
        waterLayer.interactiveEnabled = interactive
        waterLayer.setIceEnabled(ice)
        container.addChildAt(waterLayer, 0)
    }

    /**
     * The eye distance is the negative view height and the origin Y is the view height, so an
     * 800-pixel-high view gives -800 and 800.
     */
    override fun doContentReady() {
        projector = Projection2()
        projector.setFocal(25f)
        projector.setEyeDistance(-viewHeight.toFloat())
        projector.setOriginY(viewHeight.toFloat())

        addChildAt(reflection, 0)
        val source = reflectionOwner.reflectionSource
        val r = ReflectionSource.Reflection(source)
        reflection.addReflection(r)
        applyCustomJson()
        updateOceanLifeVisibility()
    }

    /**
     * The worker task downloads the sound zip. On success it starts a loop-load task, and if that
     * loads any sounds they become the water layer's listener. The sample download records
     * resultFile. WaterTask shares the composite, and TimeoutTask bounds the whole preload at 2000
     * ms.
     */
    override fun doPreload(parent: CompositeTask) {
        val preload = CompositeTask()
        preload.name = "OceanLandscape.preloadTask"
        val context = context
        val loadTask = ThreadTask(App.getThreadController(), object: TaskBuilder {
            override fun build(): Task {
                val main = CompositeTask()
                main.name = "Ocean.main"
                val zipTask = OceanSoundController.createDownloadTask()
                zipTask.setOnFinishCallbackFun {
                    if (zipTask.isSuccess()) {
                        val loops = OceanSoundController.createLoadTask(context, FilePath(zipTask.resultDir.path))
                        loops.setOnFinishCallbackFun {
                            if (loops.isSuccess() && loops.sounds.size != 0) {
                                waterLayer.listener = OceanSoundController(context, loops).apply { setActive(true) }
                            }
                        }
                        loops.start()
                        // The task is kept so that doDispose can cancel the loop loading.
                        soundTask = loops
                    }
                }
                main.add(zipTask)
                // The second argument works out to one week in milliseconds: 1000 * 60 * 60 * 24 *
                // 7 = 604,800,000.
                val oceanSample = AppdataFileDownloadTask("landscape/ocean/titanic_sinking_0.ogg", 1000L * 60 * 60 * 24 * 7)
                oceanSample.setOnFinishCallbackFun {
                    val task = it.task as AppdataFileDownloadTask
                    if (task.isSuccess()) {
                        resultFile = task.resultFile
                    }
                }
                main.add(oceanSample)
                return main
            }
        }
        )
        loadTask.onStartSignal.add { onLoadTaskStart(loadTask) }
        preload.add(loadTask)

        preload.add(
            WaterTask(waterLayer)
        )
        parent.add(TimeoutTask(2000L, preload))
    }

    override fun doInfoChange(delta: LandscapeInfoDelta) {
        applyCustomJson()
        updateOceanLifeVisibility()
    }

    private fun applyCustomJson() {
        val json = checkNotNull(landscapeInfo).customJson
        val sand = JsonUtil.getBoolean(json, "sand", true)
        waterLayer.setBeachEnabled(sand)
        fishAndShips = JsonUtil.getBoolean(json, "fishAndShips", true)
        // The tree is changed only when the wanted state differs from whether birdsPart is
        // attached, so repeated calls never add it twice.
        if (fishAndShips != (birdsPart.parent != null)) {
            if (fishAndShips) {
                rootPart.add(birdsPart)
            } else {
                rootPart.remove(birdsPart)
            }
        }

        val ice = JsonUtil.getBoolean(json, "ice", false)
        waterLayer.setIceEnabled(ice)
    }

    override fun doContextChange() {
        updateOceanLifeVisibility()
    }

    /**
     * Ocean life is hidden when fishAndShips is false, or when it is winter and ice is enabled;
     * winter with ice hides it even if fishAndShips is true. The early return keeps the add and
     * remove calls idempotent.
     */
    private fun updateOceanLifeVisibility() {
        val isWinter = context.day.seasonId == "winter";
        val ice = isWinter && waterLayer.isIceEnabled()
        val visible = fishAndShips && !ice
        if (visible == (oceanLifePart.parent != null)) return
        if (visible) {
            rootPart.add(oceanLifePart)
        } else {
            rootPart.remove(oceanLifePart)
        }
    }

    companion object {

        /**
         * High quality is off on Android below SDK 24. It is also off when the screen's longer
         * side is at least 1400 px and a known GPU spec reports a fill rate under 3; an unknown
         * spec leaves it on.
         */
        fun isHighQualityAllowed(): Boolean {
            var result = true
            if (Devices.platformName == "Android" && Devices.sdkVersion < 24) {
                result = false
            }
            if (Math.max(Devices.screenWidth, Devices.screenHeight) >= 1400) {
                val spec = GpuInfo.currentSpec()
                if (spec != null && spec.fillRate < 3f) {
                    result = false
                }
            }
            return result;
        }
    }
}
