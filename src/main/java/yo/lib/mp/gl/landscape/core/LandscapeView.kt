/*
 * Places a landscape's content layer on screen through a scale-and-pan transform. It clamps that
 * pan to the content and manifest limits, animates between transforms on the ticker, and shifts
 * the view by a device-tilt parallax. The transform in use is the user transform when one exists;
 * otherwise it is a default computed from the screen size, the manifest orientation info, the
 * scroll offset and any fixed origin. Layout, pan, zoom and animation all write this transform,
 * then reposition the content container and, when fitting to screen, resize the sky. An
 * orientation change drops the default transform so the next layout recomputes it, and a running
 * animation is completed before any direct pan, zoom, detach or new animation.
 */
package yo.lib.mp.gl.landscape.core

import reflect.ReflectionSource
import celestial.GlowPart
import app.common.App
import app.diagnostics.CrashReporter
import app.gl.Projection2
import app.interpolation.AccelerateDecelerateInterpolator2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.PointF2
import sky.SkyPart
import app.theme.SkyModel
import backdrop.BackdropPart
import math.MathUtils
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest.OrientationInfo
import yo.lib.mp.model.landscape.LandscapeTransform
import yo.lib.mp.model.landscape.LandscapeViewInfo
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Responsible for:
 * 1) view scaling (zoom)
 * 2) panning
 * 3) rendering parts and delegating parts parallax to 1), 2)
 */
open class LandscapeView(landscape: Landscape,
                    /**
                     * Related landscape view info.
                     */
                    val viewInfo: LandscapeViewInfo = checkNotNull(landscape.landscapeInfo).defaultView
            ) : LandscapePart(landscape) {

    /**
     * Dispatched with null after setPan and zoomAt change the transform; panBy, animation ticks
     * and setUserTransform reposition the content without dispatching it.
     */
    @JvmField
    var onChanged = Signal<Event>()
    /**
     * Dispatched with null each time reflectParallax runs on this view, after the base class has
     * done its work.
     */
    @JvmField
    var onParallaxChanged = Signal<Event>()

    @JvmField
    var skyPart = SkyPart()
    @JvmField
    val contentPart = LandLayer()
    /** Fades the whole landscape view (see [LandscapeAlphaLayer]). */
    val alphaLayer by lazy { LandscapeAlphaLayer(this) }

    /**
    view width in pixels, manifest width multiplied by vector scale
     */
    var width = -1

    /**
    view height in pixels, manifest height multiplied by vector scale
     */
    var height = -1

    /** The view width in pixels, as a Float. */
    val viewWidth: Float
        get() = width.toFloat()

    /**
     * The sky of the view, for the water to mirror.
     */
    val reflectionSource: ReflectionSource
        get() = ReflectionSource(skyPart.skyView)

    /**
     * The part behind the content of a photo view, that its water mirrors; the photo view adds it.
     */
    @JvmField
    val backdropPart = BackdropPart()

    /**
     * Photo size in pixels; updatePhotoSize takes it as the view size only once both sides are
     * positive.
     */
    private var photoWidth = 0f
    private var photoHeight = 0f
    private var photoScale = 1f
    /**
     * Radius and direction of the rotating parallax; their per-axis product is parallaxPosition.
     */
    private val parallaxRadius = PointF2()
    private val parallaxRotation = PointF2()
    /**
     * These three are only stored and read back by their getters within this class.
     */
    private var parallaxAllowed = false
    private var depthScale = 1f
    private var maxDepth = Float.NaN

    /**
     * Where a rotating parallax stands now: the radius times the rotation, in landscape units.
     */
    val parallaxPosition = PointF2()

    /**
     * The direction the rotating parallax points to (a unit vector), null while it stands still.
     */
    var parallaxDirection: PointF2? = null
        private set

    /**
     * True while this view is the one its landscape shows.
     */
    val isActive: Boolean
        get() = isAttached && landscape.hasView() && landscape.view === this

    /**
     * Top of the land in view pixels: the horizon.
     */
    val landTop: Float
        get() = horizonY.toFloat()

    /** The view's info (the viewInfo it was made with). */
    val info: LandscapeViewInfo
        get() = viewInfo

    /** Scratch point for views' coordinate work; valid until the next call that uses it. */
    protected val tempPoint = rs.lib.mp.pixi.PointF2()
    /**
     * Changing it invalidates the landscape's layout. When true, layout and every content move
     * also resize the sky to the horizon; when false in context mode 4, computeDefaultTransform
     * covers the stage instead of fitting it.
     */
    var fitToScreen = true
        set(value) {
            if (field == value) return
            field = value
            landscape.invalidateLayout()
        }
    /**
     * Cached default transform, filled in place by computeDefaultTransform and reset to null on an
     * orientation change or a new photo size. getOrCreateUserTransform builds from it, so it must
     * be computed first.
     */
    @JvmField
    var defaultTransform: LandscapeTransform? = null
    /**
     * Overrides the default in transform while non-null; getOrCreateUserTransform creates it from
     * the default on first need.
     */
    private var userTransform: LandscapeTransform? = null
    /**
     * Transform in effect when animateTo started; each tick interpolates from it to
     * animationTarget, or to the default transform when the target is null.
     */
    private val animationStart = LandscapeTransform()
    private var animationInProgress = false
    private var animationTarget: LandscapeTransform? = null
    private var animationProgress = 0f
    private val animationInterpolator = AccelerateDecelerateInterpolator2()
    /**
     * Scale used by computeDefaultTransform only while an origin is set.
     */
    private var zoomFactor = 1f

    /**
     * A fixed pan set by [setOrigin]: the default transform then takes it and the [setZoom] scale
     * instead of fitting the manifest's view to the screen.
     */
    private var origin: PointF2? = null

    fun setOrigin(x: Float, y: Float) {
        origin = PointF2(x, y)
    }

    fun setZoom(value: Float) {
        zoomFactor = value
    }
    /**
     * Progress added per unit of ticker delay: at 0.001 an animation runs from 0 to 1 over a
     * summed delay of 1000.
     */
    private var animationSpeed = 0.001f
    /**
     * Horizontal pan as a fraction of the pan range, with NaN meaning unset. pan.x = (0.5 - ratio)
     * * limit * 2, so with a limit of 100, ratio 0 gives 100, 0.5 gives 0 and 1 gives -100.
     */
    private var xPanRatio = Float.NaN
    var inputLocked: Boolean = false
        set(value) {
            if (field == value) return
            field = value
        }
    /**
     * When true, layout discards a user transform whose scaled width falls more than one pixel
     * short of the screen width.
     */
    var autoScaleEnabled = true
    /**
     * zoomOffset and parallaxScale enter getParallaxFactor as (parallaxScale + zoomOffset) /
     * (distance + zoomOffset).
     */
    private var zoomOffset = 1f
    private var parallaxScale = 500f
    private val scratchOffset = PointF2()
    /**
     * Margin in manifest units that the tilt parallax may move. With parallax on, multiplied by
     * vectorScale and scale, it shrinks the horizontal pan limit, raises the vertical pan bounds
     * and narrows the width used by the default fit. setParallaxAngles also uses it as its
     * amplitude.
     */
    val scrollOffset = PointF2(40f, 10f)
    /**
     * Orientation seen by the last layout. It is reset to 0 on attach, and layout only gets this
     * far with a known screen, so the first layout after attach always counts as a change.
     */
    private var lastOrientation = 0
    /**
     * Last angles passed to setParallaxAngles, so that repeated calls return early.
     */
    private val parallaxAngles = PointF2(0f, 0f)
    private var hitTester: ContourHitTester? = null
    @JvmField
    protected var scratchPoint = PointF2()
    /**
     * Tilt offset from setParallaxAngles in manifest units; null until the first call, and
     * getParallaxOffset yields zero until then.
     */
    var cachedOffset: PointF2? = null
        private set

    /**
     * setProjector assigns it too; hasProjector tells whether it was set, because reading an unset
     * lateinit throws.
     */
    @set:JvmName("assignProjector")
    lateinit var projector: Projection2

    fun setProjector(value: Projection2) {
        projector = value
    }

    /**
     * How far the view pans beyond its content, in landscape units: [x] to each side, [y] up
     * and down.
     */
    fun setPanBounds(x: Float, y: Float) {
        // Unlike setScrollOffset, this does not invalidate layout, so the new bounds apply at the
        // next clamp or layout.
        scrollOffset.x = x
        scrollOffset.y = y
    }

    /**
     * Glow part corresponding to this landscape view
     */
    private var glowPart: GlowPart? = null

    /**
     * vectorScale 4/3 maps manifest units to view pixels: a manifest width of 900 gives a view
     * width of 1200 in doInit.
     */
    init {
        name = "landscapeView"
        vectorScale = 4 / 3f
    }

    /**
     * Per-tick step: adds ticker delay times speed to the progress, stops the animation and pins
     * progress at 1 once it passes 1, eases the value, and writes the interpolated scale and pan
     * into the user transform. Example: with speed 0.001 and a delay of 16, progress grows by
     * 0.016 per tick.
     */
    private val animationListener = EventListener<Event> {
        if (isDisposed) return@EventListener
        val dt = context.ticker.delayTime
        var progress = animationProgress + dt * animationSpeed
        if (progress > 1) {
            stopAnimation()
            progress = 1f
        }
        animationProgress = progress
        val k = animationInterpolator.getInterpolation(progress)
        val transform = getOrCreateUserTransform()
        // A null target animates back toward the default transform, which must exist by then.
        var target = animationTarget ?: checkNotNull(defaultTransform)
        transform.scale = animationStart.scale + (target.scale - animationStart.scale) * k

        transform.pan.x = animationStart.pan.x + (target.pan.x - animationStart.pan.x) * k
        transform.pan.y = animationStart.pan.y + (target.pan.y - animationStart.pan.y) * k
        updateDobPosition()
    }

    /**
     * Throws when no ratio is set; it keeps the current vertical pan and leaves clamping to
     * setPan.
     */
    private fun applyXPanRatio() {
        if (xPanRatio.isNaN()) throw IllegalStateException("myXPanRatio is NaN")
        var userTransform = getOrCreateUserTransform()
        var panLimitX = getPanLimitX(userTransform.scale)
        setPan((.5f - xPanRatio) * panLimitX * 2, userTransform.pan.y)
    }

    private fun setPan(x: Float, y: Float) {
        // Landing a running animation first also removes its tick listener, so the next tick does
        // not overwrite the new pan.
        if (animationInProgress) {
            completeAnimation()
        }
        var t = getOrCreateUserTransform()
        t.pan.x = x
        t.pan.y = y
        clampPan(t)
        notifyTransformChanged()
    }

    private fun notifyTransformChanged() {
        updateDobPosition()
        onChanged.dispatch(null)
    }


    /**
     * Jumps to the animation's end: it copies the target into the user transform, or drops the
     * user transform when animating back to default, then removes the tick listener. Called with
     * no animation running, it only reports an exception.
     */
    private fun completeAnimation() {
        if (!animationInProgress) {
            CrashReporter.reportException(IllegalStateException("Animation is not in progress"))
            return
        }
        val animationTarget = animationTarget
        if (animationTarget != null) {
            getOrCreateUserTransform().assign(animationTarget)
        } else {
            setUserTransform(null)
        }
        stopAnimation()
    }

    /**
     * Returns max landscape horizontal pan given scale
     */
    private fun getPanLimitX(scale: Float): Float {
        // Gives half the amount by which the scaled view exceeds the screen, minus the scaled side
        // margin when parallax is on, and never below 0. Example: width 1200, scale 1, screen
        // 1000, no parallax → (1200 - 1000) / 2 = 100. Before the size is known it returns the
        // screen width.
        val screenWidth = landscape.getScreenWidth()
        if (width == -1) {
            return screenWidth.toFloat()
        }
        var maxPan = if (width != -1) width * scale else screenWidth.toFloat()
        maxPan = (maxPan - screenWidth) / 2.toFloat()
        if (context.isParallaxEnabled) maxPan -= scrollOffset.x * vectorScale * scale
        return MathUtils.max(0f, maxPan)
    }

    /**
     * Descends until it reaches a part that has a display object and no descendant marked as
     * setting parallax, then calls reflectParallax there; a marked part, or one without a display
     * object, is descended into instead.
     */
    private fun reflectParallaxTree(part: LandscapePart?) {
        if (part == null) return
        if (!part.isParallaxSetInDescendant && part.dob != null) {
            part.reflectParallax()
            return
        }
        for (child in part.children) {
            reflectParallaxTree(child)
        }
    }

    /**
     * Leaves the transform wherever the last tick put it.
     */
    private fun stopAnimation() {
        animationInProgress = false
        context.ticker.onTick.removeListener(animationListener)
    }

    /**
     * Clamps pan.x to ±getPanLimitX and pan.y between minY and maxY, in pixels at the transform's
     * scale. minY is yMinPan for plugin manifests that have orientation info, else 0. maxY is
     * yMaxPan when given, the full scaled height when pan down is allowed, or else the
     * pivot-to-bottom distance; without orientation info it stays at the full scaled height. The
     * maximum is applied last, so it wins when the bounds cross.
     */
    private fun clampPan(t: LandscapeTransform) {
        val scale = t.scale
        var maxY = height * scale
        val manifest = checkNotNull(viewInfo.landscapeInfo.manifest)
        val orientationInfo = manifest.getOrientationInfo(orientation)
        val maxX = getPanLimitX(scale)
        var minY = when {
            manifest.type == "plugin" && orientationInfo != null && !manifest.yMinPan.isNaN() -> manifest.yMinPan * vectorScale * scale
            else -> 0f
        }
        if (t.pan.x < -maxX) t.pan.x = -maxX else if (t.pan.x > maxX) t.pan.x = maxX
        // The parallax margin raises minY in every case, but raises maxY only when orientation
        // info exists.
        if (context.isParallaxEnabled) {
            minY += scrollOffset.y * vectorScale * scale
        }
        if (t.pan.y < minY) {
            t.pan.y = minY
        }
        if (orientationInfo != null) {
            maxY = when {
                !manifest.yMaxPan.isNaN() -> manifest.yMaxPan * vectorScale * scale
                manifest.isPanDownAllowed -> maxY
                else -> (height - orientationInfo.pivot.y * vectorScale) * scale
            }

            if (context.isParallaxEnabled) {
                maxY += scrollOffset.y * vectorScale * scale
            }
        }
        if (t.pan.y > maxY) t.pan.y = maxY
    }

    /**
    Returns current orientation: 0 when the screen size is unknown, 1 portrait, 2 landscape
     */
    val orientation: Int
        get() {
            if (landscape.getScreenWidth() == -1 || landscape.getScreenHeight() == -1) return 0
                return if (landscape.getScreenWidth() < landscape.getScreenHeight()) 1 else 2
        }

    /**
     * Manifest horizon level in view pixels, or the full view height when the level is NaN; a
     * level of 450 gives 600.
     */
    val horizonY: Int
        get() = if (viewInfo.manifest.horizonLevel.isNaN()) height else (viewInfo.manifest.horizonLevel * vectorScale).toInt()

    /**
     * Current scale
     */
    val scale: Float
        get() = transform.scale

    val isSizeKnown: Boolean
        get() = width != -1 && height != -1

    val sky: SkyModel
        get() = skyPart.skyView.skyModel

    /**
     * How much of a disc of [diameter] centred at the stage point ([x], [y]) shows above the
     * horizon: 1 when all of it, 0 when none.
     */
    fun sampleHorizon(x: Float, y: Float, diameter: Float): Float {
        // Maps the horizon at x to stage coordinates, then gives the share of the disc's vertical
        // extent above it. Example: horizon 100, y 100, diameter 20 → (100 - 90) / 20 = 0.5. A
        // zero or negative diameter makes it a point test.
        val horizon = requireDob().localToGlobal(PointF2(x, horizonY.toFloat()), PointF2()).y
        if (diameter <= 0f) return if (y < horizon) 1f else 0f
        return max(0f, min(1f, (horizon - (y - diameter / 2)) / diameter))
    }

    /**
     * A photo view takes the photo's size in pixels as its own.
     */
    fun setPhotoWidth(value: Float) {
        photoWidth = value
        updatePhotoSize()
    }

    fun setPhotoHeight(value: Float) {
        photoHeight = value
        updatePhotoSize()
    }

    fun setPhotoScale(value: Float) {
        photoScale = value
    }

    fun getPhotoScale(): Float = photoScale

    private fun updatePhotoSize() {
        // Waits until both sides are positive and skips an unchanged size; a new size drops the
        // cached default transform so the next layout refits it.
        if (photoWidth <= 0f || photoHeight <= 0f) return
        val w = photoWidth.toInt()
        val h = photoHeight.toInt()
        if (w == width && h == height) return
        width = w
        height = h
        defaultTransform = null
        landscape.invalidateLayout()
    }

    fun setSkyVisible(value: Boolean) {
        skyPart.isVisible = value
    }

    /**
     * How far the rotating parallax swings, along x and y, in landscape units.
     */
    fun setParallaxRadius(x: Float, y: Float) {
        parallaxRadius.x = x
        parallaxRadius.y = y
        updateParallaxPosition()
    }

    /**
     * Where the rotating parallax points to, as a unit vector; (0, 0) stops it.
     */
    fun setParallaxRotation(dx: Float, dy: Float) {
        parallaxRotation.x = dx
        parallaxRotation.y = dy
        // parallaxDirection holds the same point object as parallaxRotation, so it shows later
        // rotation values too.
        parallaxDirection = if (dx == 0f && dy == 0f) null else parallaxRotation
        updateParallaxPosition()
    }

    /**
     * Example: radius (10, 4) and rotation (0.6, 0.8) give position (6, 3.2), which is then pushed
     * through reflectParallax.
     */
    private fun updateParallaxPosition() {
        parallaxPosition.x = parallaxRadius.x * parallaxRotation.x
        parallaxPosition.y = parallaxRadius.y * parallaxRotation.y
        reflectParallax()
    }

    fun setParallaxAllowed(value: Boolean) {
        parallaxAllowed = value
    }

    fun isParallaxAllowed(): Boolean = parallaxAllowed

    /**
     * Scale from the depth map's values to landscape distance, and the farthest distance.
     */
    fun setDepthScale(value: Float) {
        depthScale = value
    }

    fun getDepthScale(): Float = depthScale

    fun setMaxDepth(value: Float) {
        maxDepth = value
    }

    fun getMaxDepth(): Float = maxDepth

    /**
     * Depth of the scene at the view point, from 0 (near) to 1 (far); a view without depth data
     * says 0.
     */
    open fun getDepthAt(viewX: Float, viewY: Float): Float = 0f

    fun hasProjector(): Boolean {
        return this::projector.isInitialized
    }

    fun setHitTester(value: ContourHitTester?) {
        hitTester = value
    }

    /**
     * Fills the cached default transform in place, creating it when missing, and returns it. A
     * fixed origin returns that pan with the zoom factor, unclamped. Mode 4 without fit-to-screen
     * covers the stage at pan 0, also unclamped. Otherwise the scale fits the width, orientation
     * info refines the scale and the pivot pan, and the result is clamped.
     */
    fun computeDefaultTransform(): LandscapeTransform {
        if (width == -1 || height == -1) {
            throw IllegalStateException("width or height is -1")
        }
        val t = defaultTransform ?: LandscapeTransform().also { defaultTransform = it }
        val fixedOrigin = origin
        if (fixedOrigin != null) {
            t.pan.x = fixedOrigin.x
            t.pan.y = fixedOrigin.y
            t.scale = zoomFactor
            return t
        }
        var vs = vectorScale
        val info = checkNotNull(viewInfo.landscapeInfo.manifest)
        val orientationInfo: OrientationInfo? = info.getOrientationInfo(orientation)
        val screen = checkNotNull(landscape.stage)

        // The larger ratio makes the view cover the stage: stage 1000x2000 with view 1200x1200 →
        // max(0.83, 1.67) = 1.67.
        if (context.mode == 4 && !fitToScreen) {
        t.pan.x = 0f
        t.pan.y = 0f
        t.scale = Math.max(
            screen.width.toFloat() / width,
            screen.height.toFloat() / height
        )
        return t
    } else {
        // adjust view scale
        t.scale = screen.width.toFloat() / width
        // With parallax the fit leaves out the side margins: width 1200, scroll x 40, vectorScale
        // 4/3 → 1200 - 106.67 = 1093.33, so a 1000-wide stage gives a scale of about 0.915.
        if (context.isParallaxEnabled) {
            var w = width - scrollOffset.x * vs * 2f
            t.scale = screen.width.toFloat() / w
        }
        // Orientation info overrides that scale. It fits the undisclosed size into the screen
        // width and into the height less the bottom inset, takes the smaller ratio, and never goes
        // below the scale that fills the width without the margins.
        if (orientationInfo != null) {
            val sz = orientationInfo.undisclosedSize
            val h = landscape.getScreenHeight() - context.bottomInset
            t.scale = landscape.getScreenWidth() / (sz.x * vs)
            val f = h / (sz.y * vs)
            if (t.scale > f) {
                t.scale = f
            }
            // but should not be less than device display
            val minScale =
                landscape.getScreenWidth() / (width - scrollOffset.x * vs * 2f)
            if (t.scale < minScale) {
                t.scale = minScale
            }
        }
        // These pans put the manifest pivot at the screen's horizontal centre and on its bottom
        // edge, truncated to whole pixels.
        if (orientationInfo != null) {
            t.pan.x =
                ((width / 2 - orientationInfo.pivot.x * vs) * t.scale).toInt().toFloat()
        }
        if (orientationInfo != null) {
            t.pan.y =
                ((height - orientationInfo.pivot.y * vs) * t.scale).toInt().toFloat()
        }
    }
        clampPan(t)

        return t
    }

    /**
     * Returns the shared scratch point, so callers must use it before the next call. The result is
     * zero unless parallax is on, the distance is not NaN and angles have been set. Otherwise it
     * is the negated tilt offset in view pixels times the distance factor.
     */
    fun getParallaxOffset(nmDistance: Float): PointF2 {
        val offset = scratchOffset
        offset.x = 0f
        offset.y = 0f
        val tz = getParallaxFactor(nmDistance)
        if (context.isParallaxEnabled && !nmDistance.isNaN() && cachedOffset != null) {
            offset.x -= cachedOffset!!.x * vectorScale * tz
            offset.y -= cachedOffset!!.y * vectorScale * tz
        }
        return offset
    }

    /**
     * Throws when no default transform has been computed yet.
     */
    fun getOrCreateUserTransform(): LandscapeTransform {
        return userTransform ?: LandscapeTransform(checkNotNull(defaultTransform) { "defaultTransform is null" }).also { userTransform = it }
    }

    private fun getOrComputeDefaultTransform(): LandscapeTransform {
        return defaultTransform ?: computeDefaultTransform()
    }

    /**
     * Relayouts only on a change, since the offset feeds the default fit and the pan limits.
     */
    fun setScrollOffset(x: Float, y: Float) {
        if (scrollOffset.x == x && scrollOffset.y == y) return
        scrollOffset.x = x
        scrollOffset.y = y
        landscape.invalidateLayout()
    }

    fun setParallaxScale(value: Float) {
        if (parallaxScale == value) return
        parallaxScale = value
    }

    /**
     * The landscape's own size in its virtual units (NaN when the landscape names none).
     */
    val virtualSize = PointF2(Float.NaN, Float.NaN)

    fun setVirtualSize(width: Float, height: Float) {
        virtualSize.x = width
        virtualSize.y = height
    }

    fun setZoomOffset(value: Float) {
        if (zoomOffset == value) return
        zoomOffset = value
    }

    /**
     * Sets the device parallax effect based on the arguments.
     * @param xAngle angle in radians
     * @param zAngle angle in radians
     */
    fun setParallaxAngles(xAngle: Float, zAngle: Float) {
        // Each offset is the sine of its angle times the scroll offset, so it stays within
        // ±scrollOffset: xAngle π/6 with a scroll x of 40 gives 20. The first call creates
        // cachedOffset; unchanged angles or an unchanged offset skip the tree walk.
        if (parallaxAngles.x == xAngle && parallaxAngles.y == zAngle) return
        parallaxAngles.x = xAngle
        parallaxAngles.y = zAngle
        val x = sin(xAngle.toDouble()) * scrollOffset.x
        val y = sin(zAngle.toDouble()) * scrollOffset.y
        var offset = cachedOffset
        if (offset == null) {
            offset = PointF2(0f, 0f)
            cachedOffset = offset
        } else if (offset.x == x.toFloat() && offset.y == y.toFloat()) return
        offset.x = x.toFloat()
        offset.y = y.toFloat()
        reflectParallaxTree(this)
    }

    /**
     * Stores the ratio even when it cannot apply yet, and layout applies a pending non-NaN ratio.
     * NaN clears the ratio without moving the view.
     */
    fun setXPanRatio(value: Float) {
        xPanRatio = value
        if (value.isNaN() || defaultTransform == null) return
        applyXPanRatio()
    }

    /**
     * Adds a single glow part across re-attaches, then lays out with the orientation treated as
     * changed.
     */
    override fun doAfterAttach() {
        if (glowPart == null) {
            val part = GlowPart()
            add(part)
            glowPart = part
        }
        lastOrientation = 0
        layout()
    }

    /**
     * Creates the container once, then inserts it at index 0 of the parent's container on every
     * attach.
     */
    override fun doAttachDob() {
        var pivotContainer = customContainer
        if (pivotContainer == null) {
            pivotContainer =DisplayContainer()
            pivotContainer.name = "landscape.view"
            createdDob = pivotContainer
            customContainer = pivotContainer
        }
        var parentContainer = checkNotNull(parent?.container)
        parentContainer.addChildAt(pivotContainer, 0)
        dob = pivotContainer
    }

    /**
     * Lands any running animation, which also removes its ticker listener.
     */
    override fun doDetach() {
        if (animationInProgress) {
            completeAnimation()
        }
    }

    override fun doDispose() {
        super.doDispose()
        // Invalidates the projector only when one was set.
        if (this::projector.isInitialized) projector.invalidate()
    }

    /**
     * Takes the view size from the manifest in view pixels and adds the sky before the content.
     */
    override fun doInit() {
        width = (viewInfo.manifest.width * vectorScale).toInt()
        height = (viewInfo.manifest.height * vectorScale).toInt()
        add(skyPart)
        add(contentPart)
    }

    /**
     * Positions the view in the parent container according to the current orientation and transform.
     */
    override fun doLayout() {
        val screenWidth = landscape.getScreenWidth()
        val screenHeight = landscape.getScreenHeight()
        if (!landscape.isVisible || screenWidth == -1 || screenHeight == -1) return

        // scale sky
        val sky = this.sky
        // Sky scale is the smaller of 0.15 of the short screen side and 0.1 of the long side,
        // divided by 66: a 1080x1920 screen gives min(2.45, 2.91) = 2.45.
        val scale = min(screenWidth.toDouble(), screenHeight.toDouble()) * 0.15 / 66
        val wscale = max(screenWidth.toDouble(), screenHeight.toDouble()) * 0.1 / 66
        sky.setScale(min(scale, wscale).toFloat())

        val currentWidth = width
        val currentHeight = height
        val info: LandscapeInfo = viewInfo.landscapeInfo
        val currentOrientation = orientation
        // An orientation change lands any animation and drops the default transform so that it is
        // refitted below.
        if (lastOrientation != currentOrientation) {
            lastOrientation = currentOrientation
            if (animationInProgress) {
                completeAnimation()
            }
            defaultTransform = null
        }
        if (currentWidth != -1 && currentHeight != -1) {
            val defaultTransform = computeDefaultTransform()
            // In context mode 4 the default transform is always used and any user transform is
            // ignored.
            var canGetUserTransform = context.mode != 4
            var currentTransform = defaultTransform
            if (canGetUserTransform) {
                val userTransform = userTransform
                if (userTransform != null) {
                    // A user transform that leaves the view more than one pixel narrower than the
                    // screen is dropped, along with the stored transform for the current
                    // orientation, and a reset task is posted for the main orientation info.
                    // Example: width 1200, scale 0.8, screen 1080 → 961 < 1080, so it is dropped.
                    if (autoScaleEnabled && userTransform.scale * currentWidth + 1 < screenWidth) {
                        // if computed auto scale goes down (below screen size) discard it, reset
                        val fixedError = RuntimeException("userTransform.scale is less than screen width. Transform discarded. Probably due to the error in 2.29.26")
                        CrashReporter.reportException(fixedError)
                        this.userTransform = null
                        info.getOrientationInfo(orientation).transform = null
                        info.invalidateAll()
                        val mainOrientationInfo = info.mainInfo
                        App.getThreadController().post(ResetOrientationTask(mainOrientationInfo, this))
                    } else {
                        currentTransform = userTransform
                    }
                }
            }
            // set transform
            val scale = currentTransform.scale
            // A pending ratio is written into the user transform (created from the default if
            // needed) and clamped; the pan limit uses the scale read above.
            if (!xPanRatio.isNaN()) {
                currentTransform = getOrCreateUserTransform()
                var panLimitX = getPanLimitX(scale)
                currentTransform.pan.x = (.5f - xPanRatio) * panLimitX * 2
                clampPan(currentTransform)
            }
            val dob = checkNotNull(contentPart.dob)
            dob.setScale(scale)

            // apply pan
            dob.setX(screenWidth / 2f - currentWidth * scale / 2f + currentTransform.pan.x)
            dob.setY(ceil((screenHeight - currentHeight * scale + currentTransform.pan.y).toDouble()).toFloat())

            // adjust sky mask
            if (fitToScreen) {
                updateSkyMask()
            }
        } else {
            // adjust sky mask
            if (fitToScreen) {
                updateSkyMask()
            }
        }
        // Layout always ends by re-applying parallax through the part tree.
        reflectParallaxTree(this)
    }

    /**
     * Moves this view's own container, not the content, by the parallax offset for its distance
     * times the content's current scale.
     */
    override fun doReflectParallax() {
        val distance = requestDobParallaxDistance()
        val dob = contentPart.dob ?: return
        val scale = dob.getScale()
        val offset = getParallaxOffset(distance)
        offset.x *= scale
        val a = offset.x
        offset.y *= scale
        val b = offset.y
        val ownDob = checkNotNull(this.dob)
        ownDob.setX(a)
        ownDob.setY(b)
    }

    /**
     * Clamps the scale between the width-filling scale without margins and four times that. It
     * then shifts the pan so the screen point (x, y) stays put, with x measured from the screen
     * centre and y from the bottom.
     */
    fun zoomAt(newScale: Float, x: Float, y: Float) {
        if (animationInProgress) {
            completeAnimation()
        }
        var transform = getOrCreateUserTransform()
        val minScale = landscape.getScreenWidth() / (width - scrollOffset.x * vectorScale * 2)
        var clampedScale = newScale
        if (clampedScale < minScale) clampedScale = minScale
        val maxScale = minScale * 4
        if (clampedScale > maxScale) clampedScale = maxScale
        val scaleShift = clampedScale / transform.scale
        transform.scale = clampedScale
        // Example: scale 1 → 2 at x 100 right of centre with pan 0 → pan.x becomes -100.
        transform.pan.x -= (x - landscape.getScreenWidth() / 2f - transform.pan.x) * (scaleShift - 1)
        transform.pan.y -= (y - landscape.getScreenHeight() - transform.pan.y) * (scaleShift - 1)
        clampPan(transform)
        notifyTransformChanged()
    }

    /**
     * Adds the deltas in screen pixels, clamps, and repositions without dispatching onChanged.
     */
    fun panBy(dx: Float, dy: Float) {
        if (animationInProgress) {
            completeAnimation()
        }
        val transform = getOrCreateUserTransform()
        transform.pan.x += dx
        transform.pan.y += dy
        clampPan(transform)
        updateDobPosition()
    }

    /**
     * Starts from the transform now in effect and holds the target in a new transform filled by
     * assign. A null target animates back to the default, and landing such an animation drops the
     * user transform.
     */
    fun animateTo(transform: LandscapeTransform?, speed: Float) {
        if (animationInProgress) {
            completeAnimation()
        }
        animationStart.assign(this.transform)
        animationTarget = if (transform == null) null else LandscapeTransform().also { it.assign(transform) }
        animationProgress = 0f
        animationSpeed = speed
        animationInProgress = true
        context.ticker.onTick.addListener(animationListener)
    }

    /**
     * Builds a new transform from the given pan and scale and clamps it; null returns to the
     * default transform. Repositions without dispatching onChanged.
     */
    fun setUserTransform(transform: LandscapeTransform?) {
        if (transform == null) {
            userTransform = null
        } else {
            val copy = LandscapeTransform()
            copy.pan.copyFrom(transform.pan)
            copy.scale = transform.scale
            userTransform = copy
            clampPan(copy)
        }
        updateDobPosition()
    }

    /**
     * Samples eight points on a circle of the given radius around (x, y). A point counts as hidden
     * when it lies below the horizon's screen y, or else when sampleOcclusion finds it under the
     * contour. Returns the unhidden share: 3 hidden of 8 → 1 - 3/8 = 0.625.
     */
    protected open fun computeHorizonCoverage(x: Float, y: Float, radius: Float): Float {
        val horizonPosition = horizonScreenY
        val sampleCount = 8f
        val step = 1f / sampleCount * PI.toFloat() * 2f
        var visible = 0f
        for (i in 0 until 8) {
            val angle = (i * step).toDouble()
            val point = scratchPoint
            point.x = x + radius * sin(angle).toFloat()
            point.y = y + radius * cos(angle).toFloat()
            visible += if (point.y > horizonPosition) {
                1f
            } else {
                sampleOcclusion(point.x, point.y)
            }
        }
        return 1f - visible / sampleCount
    }

    /**
     * Converts the screen point into content-local space and removes the parallax offset, which is
     * zero for a NaN distance. It scales by 0.75, the reciprocal of the 4/3 vectorScale set in
     * init, and asks the hit tester; with no tester the point is never occluded.
     */
    protected open fun sampleOcclusion(screenX: Float, screenY: Float): Float {
        val point = scratchPoint
        point.x = screenX
        point.y = screenY
        val dob = checkNotNull(contentPart.dob)
        val local = dob.globalToLocal(point, point)
        var offset = getParallaxOffset(Float.NaN)
        val localX = (local.x - offset.x) * 0.75f
        val localY = (local.y - offset.y) * 0.75f
        local.x = localX
        local.y = localY
        val tester = hitTester
        return if (tester != null && tester.isBelow(local)) 1f else 0f
    }

    /**
     * Adjusts sky mask to the view horizon.
     */
    protected open fun updateSkyMask() {
        val screenWidth = landscape.getScreenWidth()
        val screenHeight = landscape.getScreenHeight()
        val sky = this.sky
        var w = screenWidth.toFloat()
        var h = screenHeight.toFloat()
        if (width != -1 && height != -1) {
            val dob = checkNotNull(contentPart.dob)
            val scale = dob.getScale()
            val horizonY = horizonY * scale
            // Example: content y -200, horizon 600, scale 1 → sky height 400.
            h = dob.getY() + horizonY
            val scrollY = scrollOffset.y * vectorScale * scale
            if (context.isParallaxEnabled) h += scrollY
        }
        if (h <= 0) return
        sky.setSize(w / sky.getScaleValue(), h / sky.getScaleValue())
        if (view.viewInfo.manifest.wasSkyAutoMasked) {
            sky.setSunAngleOverride(height / sky.getScaleValue())
        }

        if (sky.getHeight() > sky.getSunAngleOverrideValue() && view.viewInfo.manifest.wasSkyAutoMasked ) {
            sky.setSunAngleOverride(sky.getHeight())
        }


        sky.setElevationOverride(MathUtils.maxInt(screenWidth, screenHeight) / sky.getScaleValue())
        sky.setOffset(0f, 0f)
        sky.validateSky()
    }

    /**
     * Moves content to the current transform.
     */
    protected open fun updateDobPosition() {
        // Returns before the size is known or when the content has no display object; transform
        // computes the default when none is cached.
        val width = width.toFloat()
        val height = height.toFloat()
        if (width == -1f || height == -1f) return

        val medium = contentPart.dob ?: return
        val transform = transform
        medium.setScale(transform.scale)

        // apply pan
        medium.setX(landscape.getScreenWidth() / 2f - width * transform.scale / 2f + transform.pan.x)
        medium.setY(ceil((landscape.getScreenHeight() - height * transform.scale + transform.pan.y).toDouble()).toFloat())
        if (fitToScreen) {
            updateSkyMask()
        }
    }

    override fun getViewOrNull(): LandscapeView {
        return this
    }

    /**
     * Nearer distances move more: with scale 500 and offset 1, distance 500 gives 1 and distance
     * 99 gives 5.01; NaN gives 1.
     */
    fun getParallaxFactor(nmDistance: Float): Float {
        return (if (nmDistance.isNaN()) 1f else (parallaxScale + zoomOffset) / (nmDistance + zoomOffset))
    }

    fun getCoverage(x: Float, y: Float, radius: Float): Float {
        return computeHorizonCoverage(x, y, radius)
    }

    override fun reflectParallax() {
        super.reflectParallax()
        onParallaxChanged.dispatch(null)
    }

    /**
     * Returns vertical screen coordinate of view's horizon line.
     * Does not touch or modify any DisplayObject geometry; only translates
     * the horizon point (view-local space) into global screen space.
     * @return screen Y, or 1f if unknown/not ready.
     */
    val horizonScreenY: Float
        get() {
            // Converts the integer horizon in view pixels through the content container, so the
            // result follows the current pan and scale; it overwrites scratchPoint.
            if (!contentPart.isAttached) return 1f
            val horizonLevel = viewInfo.manifest.horizonLevel
            if (horizonLevel.isNaN()) return 1f

            val pt = scratchPoint
            pt.x = 0f
            pt.y = (horizonLevel * vectorScale).toInt().toFloat()
            val global = contentPart.container.localToGlobal(pt)
            return global.y
        }

    /**
     * The user transform when set, else the cached default, which is computed on first use and
     * throws before the size is known.
     */
    val transform: LandscapeTransform
        get() = userTransform ?: getOrComputeDefaultTransform()
}
