/*
 * Animates reeds that bend with the wind and are tinted by the scene light. When content attaches,
 * every grandchild of the part's container becomes a Reed with a random sway period. A WindModel
 * attached to the landscape context then drives windListener, which recomputes the bend and pushes
 * it to each reed. Full or weather context changes redo the bend, play state and tint; light-only
 * changes just retint. Layout pins the container to the view's bottom, with an optional scale and
 * left/right group offsets. Parallax moves the whole display object.
 */
package yo.lib.mp.gl.landscape.parts

import observable.LandscapeContextDelta
import random.RandomSource
import reed.Reed
import reed.ReedMath
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.Stage
import wind.WindModel

class ReedPart(name: String) : SpriteTreeSeasonBook(name) {
    private var reedOffset = 0f
    private var verticalOffset = 0f
    private var leftOffset = Float.NaN
    private var rightOffset = Float.NaN
    private var scale = Float.NaN

    /**
     * Filled by collectReeds and emptied by disposeReeds, so content attach and detach must
     * alternate to avoid duplicates.
     */
    private val reeds = ArrayList<Reed>()
    private val wind = WindModel()
    private val offset: Float
        get() = this.reedOffset

    init {
        this.parallaxDistance = (100f)
    }


    /**
     * Each direct child of the container must be a DisplayContainer, or the cast throws; every
     * child inside those groups becomes one reed.
     */
    private fun collectReeds() {
        val children = this.container.children
        val n = children.size
        for (i2 in 0 until n) {
            val cs = children[i2] as DisplayContainer
            val ci = cs.children.size
            for (i in 0 until ci) {
                val o = cs.getChildAt(i)
                val reed = this.createReed(o)
                this.reeds.add(reed)
            }
        }
    }

    /**
     * Only ever cleared here, when content detaches.
     */
    private val history = ArrayList<Float>()

    private fun computeWindOffset(): Float {
        val value = wind.speed
        // An unknown wind speed gives no bend rather than passing NaN to the bend math.
        if (value.isNaN()) {
            return 0f
        }
        return ReedMath.computeBend(value, 1.5f)
    }

    private fun createReed(o: DisplayObject): Reed {
        val reed = Reed(o)
        reed.setName(o.name)
        // Periods fall between 4 and 12; a draw of 0.5 gives 8.
        reed.setPeriod(4f + RandomSource.Default.nextFloat() * 8f)
        reed.setDamping(0.9f)
        return reed
    }

    private fun disposeReeds() {
        for (reed in this.reeds) {
            reed.dispose()
        }
        this.reeds.clear()
    }

    private fun layoutContainer() {
        val view = this.view
        container.setX(0f)
        // The container hangs from the view's bottom edge: height 600, verticalOffset -20 and
        // vectorScale 2 give y = 560.
        container.setY(view.height + this.verticalOffset * this.vectorScale)
        // A NaN scale leaves the container's current scale untouched; the same holds for NaN side
        // offsets below.
        if (!this.scale.isNaN()) {
            container.setScale(this.scale)
        }

        if (!leftOffset.isNaN()) {
            container.getChildByName("container_left_mc").setX(leftOffset * this.vectorScale)
        }

        if (!rightOffset.isNaN()) {
            container.getChildByName("container_right_mc").setX(rightOffset * this.vectorScale)
        }
    }

    /**
     * Runs on each wind change and updates only the bend, not play state or colour.
     */
    private val windListener = EventListener<Any> {
        this.reedOffset = this.computeWindOffset()
        var n = this.reeds.size
        for (i in 0 until n) {
            val reed = this.reeds[i]
            reed.setOffset(this.offset)
        }
    }


    private fun updateReeds() {
        val play = isPlay
        val trans = Stage.get().v
        // Reeds are always coloured as if 10 units away.
        this.context.computeColorTransform(trans, 10f)
        val n = this.reeds.size
        for (i in 0 until n) {
            val reed = this.reeds[i]
            reed.setPlay(play)
            // Stopped reeds are reset so they do not freeze mid-swing.
            if (!play) {
                reed.reset()
            }
            reed.setOffset(this.reedOffset)
            DisplayUtils.applyColorTransform(reed.displayObject, trans)
        }
    }

    private fun update() {
        this.reedOffset = computeWindOffset()
        this.updateReeds()
    }

    private fun updateLight() {
        val trans = Stage.get().v
        this.context.computeColorTransform(trans, 10f)
        var m = this.reeds.size
        for (i in 0 until m) {
            val reed = this.reeds[i]
            DisplayUtils.applyColorTransform(reed.displayObject, trans)
        }
    }


    override fun doAttach() {
        // The wind model is attached and listened to before the base attach, so the wind is
        // already running when the reeds are built.
        this.wind.attach(this.context)
        this.wind.onChange.add(this.windListener)
        this.wind.setPlay(this.isPlay)

        super.doAttach()

        this.reflectParallax()
    }

    override fun doContentAttach() {
        this.collectReeds()
        this.update()
        // Layout follows content attach because doLayout does nothing until the part is ready.
        this.layout()
    }

    override fun doContentDetach() {
        // Reeds are disposed and the list cleared so a later content attach rebuilds them from
        // scratch.
        this.disposeReeds()
        this.history.clear()
    }

    override fun doDetach() {
        // The listener is removed here, but the wind model is only disposed in doDispose.
        this.wind.onChange.remove(this.windListener)
        super.doDetach()
    }


    override fun doDispose() {
        super.doDispose()
        this.wind.dispose()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        super.doLandscapeContextChange(delta)
        if (delta.all || delta.weather) {
            this.update()
        } else if (delta.light) {
            this.updateLight()
        }
    }

    override fun doLayout() {
        // Until the content is ready there is no container layout to apply.
        if (!this.isReady) {
            return
        }
        this.layoutContainer()
    }


    override fun doPlay(playing: Boolean) {
        super.doPlay(playing)
        val n = this.reeds.size
        for (i in 0 until n) {
            val reed = this.reeds[i]
            reed.setPlay(playing)
        }
        wind.setPlay(playing)
    }

    override fun doReflectParallax() {
        val view = this.view
        val offset = view.getParallaxOffset(this.parallaxDistance)
        // Throws when the part has no display object yet.
        val b = this.dob ?: throw IllegalStateException("Required value was null.")
        b.setX(offset.x)
        b.setY(offset.y)
    }

    fun setScale3(value: Float) {
        this.scale = value
    }

    fun setLeftOffset(value: Float) {
        this.leftOffset = value
    }

    fun setRightOffset(value: Float) {
        this.rightOffset = value
    }

    fun setVerticalOffset(value: Float) {
        this.verticalOffset = value
    }

    companion object
}
