/*
 * Shows a country flag on a pole as a landscape part. Preloading picks a country code ("us" as a
 * fallback and in test or demo mode) and starts a texture download. When the download succeeds,
 * the pixels are uploaded on the renderer and, if the part is attached, a pole quad and a Flag are
 * added to the container. While attached, location switches reload the flag when the country
 * differs or remove it for a questionable region, and light, season or full context changes
 * re-tint it. On notable date 5 with a live moment, a FlagRiseController moves the flag up the
 * pole. Detaching removes the children and the rise controller, and disposing cancels the pending
 * download.
 */
package yo.lib.gl.effects.flag

import color.ColorTransform
import color.ColorTransformUtil
import app.common.DebugFlags
import download.DownloadTask
import observable.LandscapeContext
import observable.LandscapeContextDelta
import app.log.Logger
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.effect.Flag
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.PixiTextureTask
import rs.lib.mp.task.DelayedTask
import rs.lib.mp.task.Task
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.model.location.LocationDelta

class FlagPart(name: String, distance: Float) : LandscapePart(name) {
    /**
     * Holds the latest download, so doAttach can reuse its texture and loadFlag can cancel it
     * before starting another.
     */
    private var flagTextureTask: PixiTextureTask? = null
    /**
     * Code of the flag shown or requested; removeFlag clears it, so the next location switch loads
     * again.
     */
    private var flagCountryCode: String? = null
    var flag: Flag? = null
        private set
    private val ct = ColorTransformUtil.create()
    private var riseController: FlagRiseController? = null

    /**
     * Unscaled vector units; topY and addFlag multiply them by vectorScale.
     */
    @JvmField
    var vectorTopY = 0f
    @JvmField
    var vectorHeight = 40f
    var vectorStockWidth = 2.5f
    var stockColor = 0xaaaaaa
    var pastelAlpha = 0.25f

    init {
        this.distance = distance
    }

    private val onLocationChange: EventListener<Event> = EventListener {
        val delta = (it as DeltaEvent).delta as LocationDelta
        // Only location switches matter; other location deltas leave the flag alone.
        if (!delta.switched) return@EventListener
        if (isQuestionableCountry()) {
            if (flag != null) removeFlag()
            return@EventListener
        }
        val countryCode = findCurrentCountryCode()
        if (flagCountryCode != countryCode) {
            loadFlag(countryCode)
        }
    }

    /**
     * Creates the stock and the Flag from the texture and adds them as children to this container.
     */
    private fun addFlag(texture: MpTexture) {
        val c = container
        val vectorScale = vectorScale

        val stock = ColorQuad()
        // The pole starts at topY - bottomY, which is negative when the top lies above vectorY,
        // and reaches down to the origin; with vectorTopY 0, vectorY 100 and scale 1 it sits at y
        // -100 with height 100.
        stock.setY((topY - bottomY).toFloat())
        stock.setSize(vectorStockWidth * vectorScale, (bottomY - topY).toFloat())
        stock.setColor(stockColor)
        c.addChild(stock)

        val height: Int = (vectorHeight * vectorScale).toInt()
        // The width keeps the texture's aspect ratio; a 256x128 texture at height 40 gets width
        // 80.
        val width: Int = ((texture.width * height).toFloat() / texture.height).toInt()
        val windSpeed = context.windSpeed

        val result = Flag(texture)
        result.setY((topY - bottomY).toFloat())
        result.setSize(width, height)
        result.setWindSpeed(windSpeed)
        c.addChild(result)
        flag = result
        update()

        // The rise animation runs only when the day reports notable date 5 and the moment is live;
        // otherwise the flag stays at topY.
        if (context.day.isNotableDate(5) && context.moment.isLive()) {
            riseController = FlagRiseController(this)
            riseController?.start()
        }
    }

    private fun createDownloadTask(countryCode: String): PixiTextureTask {
        val url = "flag/256/$countryCode.png"
        // The cache age is 7 days in milliseconds, which is 604,800,000.
        val result = DownloadTask(renderer, url, 7 * 24 * 3600L * 1000)
        result.setPriority(4)
        result.onStartSignal.add {
            landscape.addTask(result)
        }
        result.onFinishSignal.addOnce {
            if (!result.isSuccess) return@addOnce
            val texture = result.texture as MpTexture
            // The upload is posted to the renderer and skipped if the texture was disposed by
            // then.
            renderer.post {
                if (!texture.disposed) {
                    texture.uploadPixels()
                }
            }
            // Any shown flag is replaced. When the part is detached, only the code is recorded,
            // and doAttach later takes the texture from flagTextureTask.
            if (flag != null) removeFlag()
            flagCountryCode = countryCode
            if (isAttached) addFlag(texture)
        }
        return result
    }

    private fun findCurrentCountryCode(): String {
        val result = context.getLocation().requireInfo().findCountryCode()
        return result ?: "us"
    }

    private fun isQuestionableCountry(): Boolean {
        return context.getLocation().requireInfo().isQuestionableRegion()
    }

    private fun loadFlag(countryCode: String) {
        flagTextureTask?.cancel()
        val task = createDownloadTask(countryCode)
        task.start()
        flagTextureTask = task
    }

    private fun removeFlag() {
        // Precondition: callers check that the flag exists, otherwise this throws.
        checkNotNull(flag) { "myFlag is null" }

        riseController?.dispose()
        riseController = null

        // This removes both the pole quad and the flag.
        container.removeChildren()
        flag = null
        flagCountryCode = null
    }

    private fun update() {
        val windSpeed = context.windSpeed
        val flag = checkNotNull(flag)
        val dob = checkNotNull(dob)
        flag.windSpeed = windSpeed
        val requestColorTransform = dob.requestColorTransform()
        // The color starts as white at pastelAlpha and is then combined with the landscape light
        // for this distance, so the flag is both pastel-tinted and lit.
        ColorTransform.fillColor(requestColorTransform, 0xffffff, 0, pastelAlpha)
        LandscapeContext.applyTransform(context, ct, distance)
        ColorTransformUtil.concat(requestColorTransform, ct, requestColorTransform)
        dob.applyColorTransform()
    }

    override fun doAttach() {
        Logger.debug("doAttach(), this=$this")
        val textureTask = flagTextureTask
        // A texture already downloaded during preload is shown at once; otherwise the download's
        // finish handler adds it.
        if (textureTask != null && textureTask.isSuccess) {
            addFlag(textureTask.texture as MpTexture)
        }

        context.getLocation().onChange.add(onLocationChange)
    }

    override fun doCreatePreloadTask(): Task? {
        // A questionable region gets no preload and so no flag.
        if (isQuestionableCountry()) return null
        Logger.debug("doCreatePreloadTask(), this=$this")
        var countryCode = findCurrentCountryCode()
        if (DebugFlags.isTestMode || DebugFlags.isDemoMode) {
            countryCode = "us"
        }
        flagCountryCode = countryCode
        val task = createDownloadTask(countryCode)
        flagTextureTask = task
        // The download is wrapped in a 500 delay and marked optional.
        val result = DelayedTask(500, task)
        result.setOptional(true)
        return result
    }

    override fun doDetach() {
        Logger.debug("doDetach(), this=$this")
        context.getLocation().onChange.remove(onLocationChange)
        if (flag != null) {
            removeFlag()
        }
    }

    override fun doDispose() {
        Logger.debug("doDispose(), this=$this")
        flagTextureTask?.let {
            it.cancel()
            flagTextureTask = null
        }
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        val flag = flag
        if (flag == null) return
        // With no flag there is nothing to redraw; only full, light or season changes re-tint the
        // flag.
        if (delta.all) {
            update()
            return
        }
        if (delta.light || delta.season) {
            update()
        }

    }

    /**
     * topY and bottomY are the vector positions multiplied by vectorScale and truncated to whole
     * pixels.
     */
    val topY: Int
        get() {
            val scale = vectorScale
            return (vectorTopY * scale).toInt()
        }

    val bottomY: Int
        get() {
            val scale = vectorScale
            return (vectorY * scale).toInt()
        }

}
