/*
 * Shows a collectable egg in the landscape that can be tapped to mark it found. The actor uses the
 * shared sprite tree's egg symbol, tints its color and spot layers from the Egg model, and is
 * visible only while the egg is unfound and the landscape context reports night. Egg changes and
 * context deltas re-evaluate visibility, and light deltas recompute its color transform for its
 * distance; a tap sets egg.isFound, hides the actor and plays a bell panned to its screen
 * position. doDispose removes each listener that init adds.
 */
package landscape.eastereggs

import app.state.Devices
import color.ColorTransformUtil
import random.RandomSource
import observable.LandscapeContextDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.PointF2
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.landscape.pelsaLix.Egg

class EggActor(
    val egg: Egg,
    landscapeView: LandscapeView
): LandscapeActor(
    landscapeView,
    checkNotNull(landscapeView.stage.landscapeTextures.landscapeShareTask.spriteTree).requireDob("EasterEggSymbol")
) {
    private val tapListener = TapListener()
    private var colorLayer: DisplayObject
    private var spots: DisplayObject
    private var outline: DisplayObject

    private val onChangeListener = EventListener<Any?> { onChangeHandler(it) }

    private fun onChangeHandler(e: Any?) {
        // Egg changes only touch visibility; lighting is left to context deltas.
        isVisible = !egg.isFound && landscapeView.context.isNight
    }

    private val tapHandler = object: TapListener.TapHandler() {
        override fun handle(e: PixiEvent) {
            // Marked found first, so every later visibility check keeps the egg hidden.
            egg.isFound = true
            isVisible = false
            makeTapSound()
        }
    }

    private val deltaListener = EventListener<DeltaEvent> { onContextChangeDeltaListener(it) }

    private fun onContextChangeDeltaListener(e: DeltaEvent) {
        if (isDisposed) return
        val d = e.delta as LandscapeContextDelta
        isVisible = !egg.isFound && landscapeView.context.isNight
        // Visibility is refreshed on every delta, the color only on full or light changes.
        if (d.all || d.light) {
            updateLight()
        }
    }

    init {
        name = "egg"
        autodispose = true
        // Size and hit area scale with screen density: density 2 gives 160 * 2 * 0.3 = 96 on each
        // side.
        autoSizeAndHitArea((160 * Devices.density() * 0.3f).toInt(), (160 * Devices.density() * 0.3f).toInt())
        egg.onChange.add(onChangeListener)
        colorLayer = this.container.getChildByName("colorLayer")
        // The color layer and the spots take the egg's two colors; the outline starts hidden.
        DisplayUtils.setColorTransform(colorLayer, ColorTransformUtil.setColor(ColorTransformUtil.create(), egg.color))
        spots = this.container.getChildByName("spots")
        spots.isVisible = egg.spotsVisible
        DisplayUtils.setColorTransform(spots, ColorTransformUtil.setColor(ColorTransformUtil.create(), egg.spotColor))
        outline = this.container.getChildByName("outline")
        outline.isVisible = false
        val landscapeContext = landscapeView.context
        isVisible = !egg.isFound && landscapeContext.isNight
        tapListener.start(this, tapHandler)
        isInteractive = true
        landscapeContext.onChange.add(deltaListener)
    }

    private fun makeTapSound() {
        val soundPlayer = landscapeView.context.soundPlayer ?: return
        val x = screenX
        val width = landscapeView.width
        // At screenX 750 in a 1000-wide view, panRatio 0.75 gives a pan of 0.5.
        val panRatio = x / width
        // Stereo pan from -1 (left edge) to 1 (right edge)
        val pan = 2 * panRatio - 1
        val volume = 0.05f
        // Volume is random between silent and 0.05 on each tap.
        soundPlayer.playSound("yolib/bike_bell-01", RandomSource.nextFloat() * volume, pan, 0)
    }

    private fun updateLight() {
        val colorTransform = requestColorTransform()
        // The context fills the transform for this actor's distance before it is applied to the
        // display.
        landscapeView.context.computeColorTransform(colorTransform, this.distance)
        applyColorTransform()
    }

    override fun doAdded() {
        super.doAdded()
        // Colors are computed once the actor is attached, so it does not wait for the first light
        // delta to be tinted.
        updateLight()
    }

    override fun doDispose() {
        egg.onChange.remove(onChangeListener)
        tapListener.stop()
        landscapeView.context.onChange.remove(deltaListener)
        super.doDispose()
    }

    // Places the actor at landscape vector coordinates, expressed in the given container's space
    fun place(part: LandscapePart, vx: Float, vy: Float) = place(part.container, vx, vy)

    /**
     * Same as place with a container, under another name.
     */
    fun setPositionOnSphere(container: DisplayContainer, vx: Float, vy: Float) = place(container, vx, vy)

    fun place(container: DisplayContainer, vx: Float, vy: Float) {
        // Vector coordinates are multiplied by the landscape vector scale, so scale 2 turns (10,
        // 5) into (20, 10), then mapped from the content part's space through global space into
        // the target container.
        val scale = this.getLandscapeVectorScale()
        val point = PointF2(vx * scale, vy * scale)
        val p = checkNotNull(this.landscapeView.contentPart.dob)
        p.localToGlobal(point, point)
        container.globalToLocal(point, point)
        // The converted point becomes the actor's world position, relative to the given container.
        this.worldX = point.x
        this.worldY = point.y
    }

}
