/*
 * Shows a photo landscape with depth parallax, optional animated water and a fade-in.
 * doCreatePreloadTask runs a PhotoLoadTask and, when water is wanted, a WaterTask under a 2 second
 * timeout. photoFinishCallback builds a rotated content container around a PhotoSprite and takes
 * ownership of the photo and its layers; if the view is attached it also installs water and starts
 * the reveal, and otherwise doAfterAttach finishes that work later. Parallax is recomputed on
 * context size changes and driven by a per-tick listener that turns a rotation angle into a
 * direction. Disposal releases the water layer before the water sprite, and then the content.
 */
package app.landscape.photo

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

import backdrop.BackdropView
import color.ColorTransformUtil
import app.diagnostics.CrashReporter
import device.Platform
import photo.PhotoData
import app.log.Logger
import platform.Threads
import observable.LandscapeContextDelta
import app.sound.DelayTimer
import app.belneto.WaterLayer
import water.WaterTask

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.file.FileDownloadClientTask as FileDownloadTask
import rs.lib.mp.gl.display.Box as RsBox
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.PointF2 as Point
import rs.lib.mp.pixi.RenderTextureDrawer as Texture
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TimeoutTask
import rs.lib.mp.thread.isDisposed

import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.core.ReflectionSprite
import yo.lib.mp.gl.landscape.parts.LandscapeStub
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.landscape.ParallaxInfo
import yo.lib.mp.model.options.GeneralOptions

/**
 * Textures and task results are owned here from the moment a load finishes until disposeContent or
 * doDispose releases them, so every path that drops content has to go through those methods.
 */
class PhotoLandscapeView(landscape: Landscape, info: LandscapeViewInfo) : LandscapeView(landscape, info) {
    /**
     * Parallax rotation angle in degrees, wrapped by % 360 on each tick.
     */
    private var angle = 0f
    /**
     * Revolutions per second of the parallax rotation, chosen in updateParallax.
     */
    private var speedRps = 0f
    private var parallaxEnabled = false
    private var waterSprite: ReflectionSprite? = null
    /**
     * Assigned in doInit from the landscape id; createFileDownloadTask must not be called before
     * that.
     */
    private lateinit var landscapeUrl: String
    /**
     * Holds the load that is in flight; doCreatePreloadTask errors if one is already set, and
     * doAfterAttach starts a load only when this is null.
     */
    private var photoLoadTask: PhotoLoadTask? = null
    private var photoBitmap: Texture? = null
    private var photoData: PhotoData? = null
    private var backLayer: Texture? = null
    private var frontLayer: Texture? = null
    private var overlayLayer: Texture? = null
    private var contentContainer: DisplayContainer? = null
    private var parallaxSprite: PhotoSprite? = null
    private var waterTask: WaterTask? = null
    private var waterLayerObject: WaterLayer? = null
    private var waterReflection: WaterReflection? = null
    private var landscapeStub: LandscapeStub? = null
    /**
     * Non-null only while the fade-in runs; fadeListener clears it once opacity reaches 1.
     */
    private var fadeTicker: DelayTimer? = null
    /**
     * Last value given to enableParallax; doReflectParallax applies shifts only while this is
     * true.
     */
    private var parallaxActive = false
    /**
     * When non-null, replaces the manifest radius factor in computeParallaxRadius.
     */
    private var parallaxOffset: Point? = null
    /**
     * Set when the renderer context is restored while detached, so doAttach reloads the photo
     * once.
     */
    private var pendingStart = false
    /**
     * NaN means no override; any other value wins over the manifest and default speeds.
     */
    private var speedOverride = Float.NaN

    private var colorTransform = ColorTransformUtil.identity()
    /**
     * Content alpha from 0 to 1, passed to updateLight as the alpha factor.
     */
    private var fadeScale = 1f

    private var lastState = -1
    /**
     * NaN means the manifest focus, or 0, is used.
     */
    private var focusOverride = Float.NaN

    private val contextDeltaListener = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent?) {
            // Only full or size changes alter parallax availability, so other deltas are ignored.
            val event = (value as DeltaEvent).delta as LandscapeContextDelta
            if (event.all || event.size) {
                updateParallax()
            }
        }
    }

    private val parallaxTickListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            // Example: deltaMs 16 and speedRps 0.25 give 0.016 * 360 * 0.25 = 1.44 degrees per
            // tick, so one full turn takes 4 seconds.
            val elapsedTime = context.ticker.deltaMs / 1_000f
            val delta = elapsedTime * 360f * speedRps
            angle = (angle + delta) % 360
            // Turns the angle into a unit direction; at 90 degrees this is (0, 1).
            val dx = cos(angle * PI / 180).toFloat()
            val dy = sin(angle * PI / 180).toFloat()
            setParallaxRotation(dx, dy)
        }
    }

    private val resumeListener = object : EventListener<Any> {
        override fun onEvent(value: Any?) {
            // When attached, existing content is discarded and the photo is loaded again at once
            // after the renderer restores its context.
            if (isAttached) {
                reloadPhoto()
                return
            }
            // The reload is deferred until doAttach.
            pendingStart = true
        }
    }

    private val fadeListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            // The listener is only added in revealContent right after fadeTicker is assigned, so
            // it is non-null here.
            val ticker = checkNotNull(fadeTicker)
            // The fade lasts 600 ms: at about 16 ms per tick each step adds about 0.027, so
            // opacity passes 1 after roughly 38 ticks.
            fadeScale += ticker.deltaMs / 600f
            // Once past full opacity, the value is clamped, the timer is stopped and unhooked, and
            // the stub that covered the land area during the fade is disposed.
            if (fadeScale > 1f) {
                fadeScale = 1f
                ticker.stop()
                ticker.onTick.remove(this)
                fadeTicker = null
                landscapeStub?.let {
                    it.dispose()
                    landscapeStub = null
                }
            }
            // Runs on every tick, including the last one, so the final alpha of exactly 1 is
            // applied.
            updateLight()
        }
    }

    private val photoStartListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            // Only logs; the load keeps running.
            if (landscape.isDisposed) {
                Logger.error("landscape is already disposed")
            }
        }
    }

    private val photoFinishCallback = object : Task.Callback {
        override fun onFinish(event: TaskEvent) {
            // Diagnostic only: the missing thread controller is reported and processing continues.
            if (Threads.current() == null) {
                CrashReporter.putString("stage.threadController", stage.threadController.toString())
                CrashReporter.report(IllegalStateException("current threadController is null"))
            }
            val task = event.task as PhotoLoadTask
            // Both hooks are removed before checking success, so even a failed task keeps no link
            // to this view.
            task.onStartSignal.remove(photoStartListener)
            task.onFinishCallback = null
            // On failure photoLoadTask stays set, so doAfterAttach starts no new load; reloadPhoto
            // cancels and replaces it.
            if (!task.isSuccess) {
                return
            }
            photoLoadTask = null
            // The results are abandoned without being assigned when the view or its thread
            // controller is already disposed.
            if (isDisposed) {
                CrashReporter.putBoolean("attached", isAttached)
                CrashReporter.putBoolean("cancelled", task.isCancelled)
                CrashReporter.report(IllegalStateException("PhotoLandscapeView is already disposed"))
                return
            }
            if (stage.threadController.isDisposed) {
                CrashReporter.putBoolean("attached", isAttached)
                CrashReporter.putBoolean("cancelled", task.isCancelled)
                CrashReporter.report(IllegalStateException("landscape.threadController is already disposed"))
                return
            }
            // This container holds the parallax sprite and, at index 0 below it, the water sprite.
            val content = DisplayContainer().apply {
                name = "land.content"
            }
            contentContainer = content
            val bitmap = checkNotNull(task.photo)
            setPhoto(bitmap)
            photoData = task.photoData
            // From here these layers belong to the view and are released in disposeContent.
            backLayer = task.backLayer
            frontLayer = task.frontLayer
            overlayLayer = task.overlayLayer

            val manifest = info.manifest
            val depthInfo = manifest.depthInfo
            // The back and front layer textures may be null.
            val parallaxSprite = PhotoSprite(context, depthInfo, bitmap.texture, backLayer?.texture, frontLayer?.texture)
            this@PhotoLandscapeView.parallaxSprite = parallaxSprite
            val focusValue = focusValue
            parallaxSprite.setFocus(focusValue)
            content.addChild(parallaxSprite)
            // Needs photoBitmap (set by setPhoto above) and parallaxSprite (just assigned), so it
            // cannot run any earlier.
            updateParallaxRadius()

            val rotation = manifest.rotation
            if (rotation % 90 != 0) {
                throw RuntimeException("Rotation must be a multiple of 90, rotation=$rotation")
            }
            // The container rotates about its origin, so this translation moves the rotated photo
            // back into positive coordinates. Example: a 1000x600 photo at 90 degrees maps x to
            // the range -600..0, and x = height (600) shifts it to 0..600; at 180 both axes flip
            // and shift by width and height.
            val position = Point()
            if (rotation == 0) {
                position.x = 0f
                position.y = 0f
            } else if (rotation == 90) {
                position.x = bitmap.height
                position.y = 0f
            } else if (rotation == 180) {
                position.x = bitmap.width
                position.y = bitmap.height
            } else if (rotation == 270) {
                position.x = 0f
                position.y = bitmap.width
            } else if (rotation == 360) {
                position.x = 0f
                position.y = 0f
            } else {
                throw RuntimeException("Unexpected rotation value=$rotation")
            }
            // Degrees become radians, so 90 gives about 1.571.
            val radians = (rotation.toDouble() * PI / 180f).toFloat()
            content.rotation = radians
            content.x = position.x
            content.y = position.y
            // The unrotated bitmap size is passed, even for 90 and 270.
            setPhotoWidth(bitmap.width)
            setPhotoHeight(bitmap.height)

            val photoScale = task.photoScale
            val viewManifest = info.manifest
            setPhotoScale(photoScale)
            // The sky is shown only when the manifest wants it and photo data was loaded.
            setSkyVisible(viewManifest.wantSky && getPhotoData() != null)
            // A detached view keeps the built content; doAfterAttach adds it to the stage and
            // installs water later.
            if (!isAttached) {
                return
            }

            contentPart.container.addChild(content)

            // Water is installed after the content exists, because createWaterSprite inserts into
            // contentContainer.
            installWater()
            landscape.invalidate()
            // The parent is expected to be a Box and is invalidated so that its layout runs again.
            val landscapeBox = landscape.parent as RsBox
            landscapeBox.invalidate()
            // The reveal comes last so that the fade starts only once the content is on stage.
            revealContent()
        }
    }

    /**
     * Consumes the WaterTask started during preload, if any, and moves its layer into
     * waterLayerObject.
     */
    private fun installWater() {
        // The sprite is created only when a water task is pending and no sprite exists yet, so
        // repeated attaches reuse it.
        if (waterTask != null && waterSprite == null) {
            createWaterSprite()
        }

        val task = waterTask
        if (task != null) {
            val waterLayer = task.layer
            waterLayerObject = waterLayer
            // The task is cleared even when it produced no layer.
            waterTask = null
            if (waterLayer != null) {
                // The option is read again at install time; if water was switched off after the
                // preload started, the layer is disposed.
                val show = GeneralOptions.toShowWaterInPhotoLandscapes
                if (show) {
                    attachWaterLayer(waterLayer)
                } else {
                    waterLayer.dispose()
                    waterLayerObject = null
                }
            }
        }
    }

    /**
     * Needs contentContainer. Index 0 puts the sprite below the parallax sprite, and it always
     * reflects the backdrop view.
     */
    private fun createWaterSprite() {
        val content = checkNotNull(contentContainer)
        val waterSprite = ReflectionSprite(context)
        this.waterSprite = waterSprite
        content.addChildAt(waterSprite, 0)
        val backdropView = backdropPart.view
        waterSprite.addReflection(BackdropView.Reflection(backdropView))
    }

    /**
     * Needs parallaxSprite and waterSprite to exist; the reflection is registered first and the
     * layer is then set up.
     */
    private fun attachWaterLayer(waterLayer: WaterLayer) {
        val parallaxSprite = checkNotNull(parallaxSprite)
        val reflection = WaterReflection(waterLayer, parallaxSprite)
        this.waterReflection = reflection

        val waterSprite = checkNotNull(waterSprite)
        waterSprite.addReflection(reflection)
        // With no overlay layer the reflection stays registered, but the water layer is neither
        // configured nor added to the display.
        val overlayLayer = overlayLayer
        if (overlayLayer == null) {
            return
        }
        val withAlpha = overlayLayer.hasAlpha
        // An overlay with neither an alpha channel nor alpha data cannot serve as a mask, so the
        // layer is disposed.
        if (!withAlpha && overlayLayer.alphaData == null) {
            waterLayer.dispose()
            this.waterLayerObject = null
            return
        }

        waterLayer.setPhotoTexture(photoBitmap)
        // The overlay layer serves as the water mask over the photo texture.
        waterLayer.setMaskTexture(overlayLayer)
        waterLayer.setReflectionSprite(waterSprite)
        waterLayer.setIceVisible(GeneralOptions.toShowIceInPhotoLandscapes)
        waterLayer.x = 0f
        waterLayer.y = 0f
        // Placed at the origin and sized to the whole view.
        waterLayer.setSize(this.width, height)
        // refractions are off on Android below API 24
        val canSeeRefractions = if (Platform.osName == "Android" && Platform.apiLevel < 24) {
            false
        } else true
        waterLayer.setRefractionEnabled(canSeeRefractions)
        waterLayer.setMaskVisible(false)
        waterLayer.setDepthVisible(false)
        waterLayer.setReflectionEnabled(true)
        waterLayer.setDistortionEnabled(canSeeRefractions)
        waterLayer.setDebugMode(false)
        // High quality needs refractions to be allowed and GL version 3 or higher.
        val highQuality = canSeeRefractions && renderer.glVersion >= 3
        waterLayer.setHighQuality(highQuality)
        waterLayer.setWireframe(false)
        this.waterLayerObject = waterLayer
        // Added to contentPart above the photo content, not inside the rotated container.
        this.contentPart.container.addChild(waterLayer)
    }

    /**
     * Wires photoStartListener and photoFinishCallback; the callback removes both again when the
     * task finishes.
     */
    private fun createPhotoLoadTask(): PhotoLoadTask {
        val view = view as PhotoLandscapeView
        val task = PhotoLoadTask(view)
        task.onStartSignal.add(
            photoStartListener
        )
        task.onFinishCallback = photoFinishCallback
        return task
    }

    /**
     * Errors when there is no stub, so callers must check landscapeStub first.
     */
    private fun disposeLandscapeStub() {
        val stub = this.landscapeStub ?: error("myLandscapeStub is null")
        stub.dispose()
        this.landscapeStub = null
    }

    /**
     * Needs both waterReflection and waterSprite; the reflection is removed from the sprite before
     * the layer is disposed.
     */
    private fun disposeWaterLayer(waterLayer: WaterLayer) {
        val reflection = checkNotNull(waterReflection)
        val waterSprite = checkNotNull(waterSprite)
        waterSprite.removeReflection(reflection)
        waterLayer.dispose()
    }

    /**
     * Errors when no content exists. Stops any fade, disposes the stub, detaches and disposes the
     * container, then releases the bitmap, photo data and the three layers, nulling each field.
     */
    private fun disposeContent() {
        val content = contentContainer ?: error("myContent is null")
        this.fadeTicker?.let { ticker ->
            ticker.stop()
            ticker.onTick.remove(this.fadeListener)
            this.fadeTicker = null
        }
        this.landscapeStub?.let {
            disposeLandscapeStub()
        }
        val parent = content.parent
        parent?.removeChild(content)
        content.dispose()
        this.contentContainer = null
        this.photoBitmap?.dispose()
        this.photoBitmap = null
        this.photoData?.dispose()
        this.photoData = null
        this.backLayer?.dispose()
        this.backLayer = null
        this.frontLayer?.dispose()
        this.frontLayer = null
        this.overlayLayer?.dispose()
        this.overlayLayer = null
    }

    /**
     * A non-NaN focusOverride wins; otherwise the manifest focus is used, or 0 when there is no
     * parallax info.
     */
    private val focusValue: Float
        get() {
            val manifest = findParallaxInfo()
            val focus = manifest?.focus ?: 0f
            return if (!focusOverride.isNaN()) focusOverride else focus
        }

    /**
     * Leaves result untouched when no sprite exists. Example: photo width 2000 and vectorScale 2
     * give a radiusScale of 50, so radiusFactor (0.4, 0.2) yields (20, 10).
     */
    private fun computeParallaxRadius(result: Point) {
        if (parallaxSprite == null) return

        val photoBitmap = checkNotNull(photoBitmap)
        val vectorScale = vectorScale
        val spriteWidth = photoBitmap.width
        var dx = 0f
        var dy = 0f

        var radiusScale = spriteWidth / vectorScale * 0.05f

        val parallaxInfo = findParallaxInfo()
        if (parallaxInfo != null) {
            // When parallax info is present its radiusFactor must be non-null.
            val radiusFactor = checkNotNull(parallaxInfo.radiusFactor)
            dx = radiusFactor.x * radiusScale
            dy = radiusFactor.y * radiusScale
        }

        // A set parallaxOffset replaces both components computed from the manifest.
        parallaxOffset?.let { offset ->
            dx = offset.x * radiusScale
            dy = offset.y * radiusScale
        }

        result.x = dx
        result.y = dy
    }

    /**
     * Disposal is checked before posting and again on the landscape thread, since the view can be
     * disposed in between.
     */
    private fun onOptionsChange(e: Event) {
        if (isDisposed) {
            return
        }
        val landscape = landscape
        landscape.threadController.post {
            if (isDisposed) {
                return@post
            }
            val manifest = this.info.manifest
            if (manifest.water != null) {
                val waterLayer = this.waterLayerObject
                waterLayer?.setIceVisible(GeneralOptions.toShowIceInPhotoLandscapes)
                // Water is added or removed only when what is shown differs from the option; ice
                // visibility is updated regardless.
                val alreadyShown = this.waterLayerObject != null
                if (alreadyShown != GeneralOptions.toShowWaterInPhotoLandscapes) {
                    if (GeneralOptions.toShowWaterInPhotoLandscapes) {
                        // Only one water task runs at a time.
                        if (this.waterTask == null) {
                            val waterTask = WaterTask(WaterLayer(this))
                            waterTask.onFinishCallbackFun = {
                                if (this.waterTask === waterTask) {
                                    this.waterTask = null
                                    val finishedLayer = waterTask.layer
                                    if (waterTask.isSuccess && finishedLayer != null) {
                                        if (waterSprite == null) {
                                            createWaterSprite()
                                        }
                                        attachWaterLayer(finishedLayer)
                                    }
                                }
                            }
                            this.waterTask = waterTask
                            waterTask.start()
                        }
                    } else {
                        // Turning water off cancels any pending task and disposes a displayed
                        // layer.
                        val waterTask = this.waterTask
                        waterTask?.cancel()
                        this.waterTask = null
                        val waterLayer = this.waterLayerObject
                        waterLayer?.let { disposeWaterLayer(it) }
                        this.waterLayerObject = null
                    }
                }
            }
        }
    }

    /**
     * Existing content is disposed before the new load starts, so its finish callback fills empty
     * fields; the old task is cancelled so it cannot deliver late.
     */
    private fun reloadPhoto() {
        if (contentContainer != null) {
            disposeContent()
        }
        val task = photoLoadTask
        task?.cancel()

        val newTask = createPhotoLoadTask()
        newTask.start()
        photoLoadTask = newTask
    }

    /**
     * tempPoint is shared scratch space; it is read right after being filled, and the result is
     * then applied to the sprite.
     */
    private fun updateParallaxRadius() {
        computeParallaxRadius(tempPoint)
        val offset = tempPoint
        setParallaxRadius(offset.x, offset.y)
        doReflectParallax()
    }

    /**
     * No-op until content exists.
     */
    private fun updateLight() {
        val container = contentContainer ?: return

        val isNight = info.isNight
        val stageColor = context.lightColor

        // white at night, stage light color during the day
        val targetColor = if (isNight) {
            0xFFFFFF
        } else {
            stageColor
        }

        val alphaFactor = fadeScale // 0..1

        // The transform is requested on every call, set, and then applied back to the container.
        colorTransform = container.requestColorTransform()

        ColorTransformUtil.setColorAndAlpha(colorTransform, targetColor, alphaFactor)

        container.applyColorTransform()
    }

    /**
     * Parallax runs only while the view is active, the context allows and enables it, and either
     * the manifest has parallax info or parallaxEnabled is set with a front layer. Speed priority:
     * speedOverride, then the manifest speed, then the default.
     */
    private fun updateParallax() {
        val li = checkNotNull(landscape.landscapeInfo)
        val manifest = li.manifest
        val parallaxInfo = manifest.defaultView.parallaxInfo
        val show = isActive && context.isParallaxAvailable && context.isParallaxEnabled && (parallaxInfo != null || parallaxEnabled && hasFrontLayer())
        val tick = context.ticker.onTick

        enableParallax(show)

        if (show) {
            speedRps = ParallaxInfo.SPEED_RPS
            if (parallaxInfo != null) {
                speedRps = parallaxInfo.speedRps
            }
            if (!speedOverride.isNaN()) {
                speedRps = speedOverride
            }
            if (!tick.has(parallaxTickListener)) {
                tick.add(parallaxTickListener)
            }
        } else {
            // The rotation is reset only when the tick listener was actually registered, so
            // repeated hide calls do nothing.
            if (tick.has(parallaxTickListener)) {
                tick.remove(parallaxTickListener)
                setParallaxRotation(0f, 0f)
            }
        }
    }

    /**
     * Example: id "abc" and "x.jpg" give "abc_x.jpg"; a null id leaves the name unchanged.
     */
    fun createFileDownloadTask(fileName0: String): FileDownloadTask {
        var fileName = fileName0
        val landscapeName = info.id
        if (landscapeName != null) {
            fileName = landscapeName + "_" + fileName
        }
        return LandscapeServer.createFileDownloadTask(landscapeUrl, fileName)
    }

    /**
     * With animation disabled the content appears at full opacity and any stub is removed.
     * Otherwise alpha starts at 0, fades in on a 16 ms timer, and a stub is placed below the
     * content. Example: landTop 400 and vectorScale 2 place the stub at y 398, with height =
     * height - 400.
     */
    fun revealContent() {
        val stage = stage
        val renderer = checkNotNull(stage.renderer)
        if (renderer.isAnimationDisabled) {
            landscapeStub?.let {
                it.dispose()
                landscapeStub = null
            }
            fadeScale = 1f
            updateLight()
        } else {
            fadeScale = 0f
            updateLight()
            val ticker = DelayTimer(16L)
            ticker.onTick.add(fadeListener)
            ticker.start()
            fadeTicker = ticker
            val landscapeStub = LandscapeStub(view)
            this.landscapeStub = landscapeStub
            landscapeStub.y = this.landTop - 1 * vectorScale
            val top = landTop
            landscapeStub.setSize(width, height - top)
            contentPart.container.addChildAt(landscapeStub, 0)
        }
    }

    /**
     * Content that finished while detached is added here; the parent check prevents adding it
     * twice. Without content, a load starts only if none is in flight.
     */
    override fun doAfterAttach() {
        super.doAfterAttach()
        val content = contentContainer
        if (content != null) {
            if (content.parent == null) {
                contentPart.container.addChild(content)
                installWater()
            }
            updateLight()
        } else {
            if (photoLoadTask == null) {
                val task = this.createPhotoLoadTask()
                task.start()
                photoLoadTask = task
            }
        }
    }

    /**
     * Registers the context listener and evaluates parallax. The options listener is added on the
     * main thread, and a deferred reload from resumeListener runs here.
     */
    override fun doAttach() {
        super.doAttach()

        context.onChange.add(contextDeltaListener)

        updateParallax()
        val photoLandscape = landscape as PhotoLandscape
        if (photoLandscape.isDisposed) {
            Logger.error("landscape is already disposed")
        }
        Threads.main().post {
            val options = YoModel.options
            options.onChange.add(::onOptionsChange)
        }

        if (pendingStart) {
            pendingStart = false
            reloadPhoto()
        }
    }

    /**
     * The manifest must already be loaded and no load may be in flight. The water task is added
     * only when the option is on and the manifest has water; the whole group is bounded by a 2000
     * ms timeout.
     */
    override fun doCreatePreloadTask(): Task {
        val parallelTask = CompositeTask()
        parallelTask.name = "PhotoLand.preloadTask"

        val photoLandscape = landscape as PhotoLandscape
        if (!photoLandscape.isManifestLoaded) {
            throw IllegalStateException("Manifest is not loaded yet")
        }

        val task = this.createPhotoLoadTask()
        if (photoLoadTask != null) {
            error("Check failed.")
        }
        photoLoadTask = task
        parallelTask.add(task)

        val show = GeneralOptions.toShowWaterInPhotoLandscapes
        if (show && info.manifest.water != null) {
            val waterTask = WaterTask(WaterLayer(this))
            parallelTask.add(waterTask)
            this.waterTask = waterTask
        }
        return TimeoutTask(2_000L, parallelTask)
    }

    /**
     * Cancels an in-flight load but keeps loaded content, so a later attach can reuse it.
     */
    override fun doDetach() {
        if (photoLoadTask != null) {
            photoLoadTask!!.cancel()
            photoLoadTask = null
        }
        context.onChange.remove(contextDeltaListener)
        if (context.ticker.onTick.has(parallaxTickListener)) {
            context.ticker.onTick.remove(parallaxTickListener)
        }
        Threads.main().post {
            val options = YoModel.options
            options.onChange.remove(::onOptionsChange)
        }
        super.doDetach()
    }

    /**
     * Releases the resume listener, any water task, the water layer, the water sprite and the
     * content.
     */
    override fun doDispose() {
        val landscapeInfo = landscape.landscapeInfo
        Logger.info("PhotoLand.doDispose(), id=" + landscapeInfo?.id)
        val renderer = renderer
        renderer.onContextRestored.has(resumeListener).let {
            if (it) {
                renderer.onContextRestored.remove(resumeListener)
            }
        }
        val task = waterTask
        if (task != null) {
            if (task.isRunning) {
                task.cancel()
            }
            waterTask = null
        }
        val waterLayer = this.waterLayerObject
        if (waterLayer != null) {
            disposeWaterLayer(waterLayer)
            this.waterLayerObject = null
        }
        // The sprite is disposed after disposeWaterLayer, which calls removeReflection on it.
        waterSprite?.let {
            it.parent?.removeChild(it)
            it.dispose()
            waterSprite = null
        }
        if (contentContainer != null) {
            disposeContent()
        }
    }

    /**
     * The parallax radius stays zero until the photo loads and updateParallaxRadius runs.
     */
    override fun doInit() {
        super.doInit()
        setParallaxRadius(0f, 0f)
        setParallaxAllowed(true)
        setDepthScale(1f)
        setMaxDepth(1_000f)
        add(this.backdropPart)
        add(this.contentPart)
        setPhotoScale(1f)
        val landscapeInfo = checkNotNull(landscape.landscapeInfo)
        this.landscapeUrl = checkNotNull(landscapeInfo.id)
    }

    /**
     * Only light or full changes recolor the content.
     */
    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.light) {
            updateLight()
        }
    }

    /**
     * Needs parallaxSprite once content exists. Example: direction (0.5, 0.2), vectorScale 2 and
     * factor 1 give a shift of (1, -0.4), with the y axis inverted.
     */
    override fun doReflectParallax() {
        if (contentContainer == null) {
            return
        }
        val dPos = parallaxPosition
        val active = context.isParallaxEnabled && parallaxActive
        var dx = 0f
        var dy = 0f
        val parallaxSprite = checkNotNull(parallaxSprite)
        if (active) {
            val v = vectorScale
            val direction = parallaxDirection
            val parallaxDistance = parallaxDistance
            val mult = getParallaxFactor(parallaxDistance)
            if (direction != null) {
                dx = direction.x * v * mult
                dy = -direction.y * v * mult
            }
            parallaxSprite.setParallaxShift(dx, dy)
            parallaxSprite.setOffset(dPos.x * v * mult, dPos.y * v * mult)
        } else {
            parallaxSprite.setOffset(0f, 0f)
            parallaxSprite.setParallaxShift(0f, 0f)
        }
    }

    /**
     * Paired with the removal in doDispose.
     */
    override fun doStart() {
        renderer.onContextRestored.add(resumeListener)
    }

    /**
     * Does nothing when the value is unchanged, so repeated updateParallax calls do not reapply
     * shifts.
     */
    fun enableParallax(value: Boolean) {
        if (parallaxActive == value) {
            return
        }
        parallaxActive = value
        doReflectParallax()
    }

    /**
     * Returns 0 unless photo data of type 1 exists and the sprite is on stage. The view point is
     * mapped into sprite-local pixels, and the low byte of getPixel is inverted: 255 gives 0, 0
     * gives 1, and 128 gives about 0.498. A negative local y returns 0.
     */
    override fun getDepthAt(viewX: Float, viewY: Float): Float {
        val parallaxSprite = this.parallaxSprite
        val photoData = this.photoData ?: return 0f
        if (parallaxSprite == null || !parallaxSprite.isOnStage || photoData.type != 1) {
            return 0f
        }
        val v = tempPoint
        v.set(viewX, viewY)
        parallaxSprite.globalToLocal(v, v)
        val localX = tempPoint.x.toInt()
        val localY = tempPoint.y.toInt()
        if (localY < 0) {
            return 0f
        }
        val r = photoData.getPixel(localX, localY, 1)
        return 1 - (r and 0xFF) / 255f
    }

    private fun findParallaxInfo(): ParallaxInfo? {
        val manifest = info.manifest
        return manifest.parallaxInfo
    }

    private fun hasFrontLayer(): Boolean {
        return frontLayer != null
    }

    fun getPhotoData(): PhotoData? {
        return photoData
    }

    fun setPhoto(bitmap: Texture) {
        this.photoBitmap = bitmap
    }

    /**
     * The reflection level is the water horizon level plus its reflection shift, both read from
     * the layer on every call.
     */
    private class WaterReflection(private val waterLayer: WaterLayer, sprite: PhotoSprite) : ReflectionSprite.Reflection(sprite) {
        override fun getLevel(): Float {
            return waterLayer.waterInfo.horizonLevel +
                waterLayer.waterInfo.reflectionShift
        }
    }
}
