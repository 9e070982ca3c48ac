/*
 * Colours and animates a new year tree sprite, using named children that it looks up once in the
 * given container. Ball colours are chosen at random once, while branches, stars, balls and
 * garland bulbs are re-tinted on every refresh from the context's light and ground colour
 * transforms. Refresh runs when the container is added to the stage and when the context reports a
 * light change. At night a tap handler is active that toggles the night star and plays a panned
 * switch sound. dispose removes every listener added in init and stops the handler.
 */
package newyear

import color.ColorTransformUtil
import color.createColorTransform
import sky.light.BulbGroup
import observable.LandscapeContextDelta
import random.RandomSource
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.PointF2
import app.task.SoundManager
import yo.lib.mp.gl.landscape.core.LandscapeView

class NewyearTreeController(private val view: LandscapeView, private val container: DisplayContainer) {

    /**
     * Tracks whether the tap handler is running; it changes only when night starts or ends.
     */
    private var lightOn = false
    /**
     * NaN until setDistance is called; it is passed as the distance to fillColorTransform.
     */
    private var distance = Float.NaN
    /**
     * Flipped by each tap; the night star is shown only when this is true and it is night.
     */
    private var starsEnabled = true
    private val background: DisplayObject
    private val branches: DisplayObject
    private val starDay: DisplayObject
    private val starNight: DisplayObject
    private val ballsFront: DisplayContainer
    private val ballsBack: DisplayContainer
    private val bulbs: BulbGroup

    /**
     * These transforms are refilled on each updateColors call and reused, not reallocated.
     */
    private val groundTransform = createColorTransform()
    private val nightTint = createColorTransform()
    private val lightTransform = createColorTransform()
    private val tempPoint = PointF2()

    private val mouseHandler = TapListener()

    private val onAddedListener = object : EventListener<Any> {
        override fun onEvent(event: Any?) {
            refresh()
        }
    }

    private val onRemovedListener = object : EventListener<Any> {
        override fun onEvent(event: Any?) {
        }
    }

    private val contextListener = object : EventListener<DeltaEvent> {
        override fun onEvent(e: DeltaEvent) {
            val delta = e.delta as LandscapeContextDelta
            if (delta.all || delta.light) {
                refresh()
            }
        }
    }

    init {
        container.name = "newyearTree"

        // Each name must exist; ballsFront and ballsBack must also be containers, or the casts
        // throw.
        background = container.getChildByName("background")
        branches = container.getChildByName("branches")
        starDay = container.getChildByName("starDay")
        starNight = container.getChildByName("starNight")
        ballsFront = container.getChildByName("ballsFront") as DisplayContainer
        ballsBack = container.getChildByName("ballsBack") as DisplayContainer
        initBalls()

        val garland = container.getChildByName("garland") as DisplayContainer
        val context = view.context
        bulbs = BulbGroup(garland, context.ticker)
        bulbs.attach(context.seasonalDecor)
        bulbs.threshold = 0.9f
        bulbs.phase = 15000f

        bulbs.setStyle(4)

        // Each listener added here is removed in dispose.
        context.onChange.add(contextListener)
        container.getOnAddedToStage().add(onAddedListener)
        container.getOnRemovedFromStage().add(onRemovedListener)

        container.setInteractive(false)
    }

    // Toggles the night star on tap
    private val clickListener = object : TapListener.TapHandler() {
        override fun handle(e: PixiEvent) {
            playSwitchSound()
            starsEnabled = !starsEnabled
            refresh()
        }
    }

    private fun playSwitchSound() {
        // Returns silently when the context has no sound player.
        val soundPool = view.context.soundPlayer ?: return
        tempPoint.x = 0f
        val p = container.localToGlobal(tempPoint)
        val b = checkNotNull(view.dob).globalToLocal(p, p)
        // Maps the tree's position across the view to a pan from -1 to 1; with width 1000 and x
        // 250 the pan is -0.5.
        val pan = b.x / (view.width) * 2 - 1
        soundPool.playSound("yolib/light_switch_1", SoundManager.scaleLazy * 0.05f, pan, 0)
    }

    private fun initBalls() {
        colorBalls(ballsFront)
        colorBalls(ballsBack)
    }

    private fun colorBalls(d: DisplayContainer) {
        var count = d.children.size
        for (i in 0 until count) {
            val ball = d.getChildAt(i) as DisplayContainer
            // Balls without a "color" child are skipped.
            val color = ball.getChildByNameOrNull("color") ?: continue
            val t = color.requestColorTransform()
            // ballColors.size is 9, and a random number in [0,1) scales to an index from 0 to 8.
            ColorTransformUtil.tint(t, ballColors[(ballColors.size * RandomSource.nextDouble()).toInt()])
            color.applyColorTransform()
        }
    }

    private fun updateColors() {
        val context = view.context
        val night = context.isNight

        // The handler is started or stopped only on a change, so repeated refreshes never start it
        // twice.
        if (lightOn != night) {
            lightOn = night
            if (lightOn) {
                mouseHandler.start(container, clickListener)
            } else {
                mouseHandler.stop()
            }
        }

        context.fillColorTransform(lightTransform, distance, "light")
        context.fillColorTransform(groundTransform, distance, "ground")

        val branchesTransform: FloatArray

        if (night) {
            // At night the branches and balls get a constant tint multiplied by the light
            // transform; by day they use the ground transform.
            val c = 0x707070

            ColorTransformUtil.tint(nightTint, c)
            ColorTransformUtil.multiply(nightTint, lightTransform, nightTint)
            branchesTransform = nightTint
        } else {
            branchesTransform = groundTransform
        }

        background.setColorTransform(groundTransform)
        branches.setColorTransform(branchesTransform)
        starDay.setColorTransform(groundTransform)
        val starsVisible = night && starsEnabled
        starNight.setVisible(starsVisible)
        // The light transform is applied only while the night star is visible.
        if (starsVisible) {
            starNight.setColorTransform(lightTransform)
        }
        ballsFront.setColorTransform(branchesTransform)
        ballsBack.setColorTransform(branchesTransform)
        bulbs.setColorTransform(lightTransform, night)
    }

    fun dispose() {
        // The handler is stopped only if updateColors started it.
        if (lightOn) {
            mouseHandler.stop()
            lightOn = false
        }
        bulbs.detach()

        view.context.onChange.remove(contextListener)
        container.getOnAddedToStage().remove(onAddedListener)
        container.getOnRemovedFromStage().remove(onRemovedListener)
    }

    private fun refresh() {
        updateColors()
    }

    /**
     * Does not refresh by itself; the new distance takes effect on the next refresh.
     */
    fun setDistance(d: Float) {
        distance = d
    }

    fun setPlay(b: Boolean) {
        bulbs.setPlaying(b)
    }

    companion object {
        /**
         * Palette from which colorBalls picks one entry per ball.
         */
        private val ballColors = intArrayOf(0xd62c2c, 0x952bc2, 0xd91c73, 0xe59902, 0xffe034, 0x67a461,
                0x2f45d8, 0x2987c9, 0xffffff)
    }
}
