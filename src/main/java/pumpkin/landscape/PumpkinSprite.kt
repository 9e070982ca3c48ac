/*
 * Shows a tappable pumpkin built from a day sprite and a night container taken from the shared
 * sprite tree. Both are tinted by colour transforms recomputed from the landscape context on stage
 * add and on each all or light change. The night part shows only at night with the light switched
 * on. A tap at night toggles the light with a switch sound, and by day it plays a dog sound. While
 * the night part is visible, tick flickers the body and inner glow.
 */
package pumpkin.landscape

import color.createColorTransform
import app.common.DebugFlags
import app.diagnostics.CrashReporter
import math.MathUtils
import observable.LandscapeContextDelta
import random.RandomSource
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureSprite
import app.landscape.stage.LandscapeStage
import app.state.Devices
import app.task.SoundManager
import app.random.RandomUtil
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView
import kotlin.math.abs

class PumpkinSprite(landscapeView: LandscapeView) : LandscapeActor(landscapeView, DisplayContainer()) {

    /**
     * flickerTime grows by dt * flickerSpeed each tick and wraps to zero once it passes
     * flickerDuration, when both are redrawn at random.
     */
    private var flickerTime = 0f

    private val dogNames = arrayOf("dog-05", "dog-06", "dog-08", "dog-10")

    private var lightSwitchedOn = true

    private var flickerDuration = 1f

    private var flickerSpeed = 0.001f

    private val nightContainer: DisplayContainer
    private val daySprite: DisplayObject
    private val bodySprite: DisplayObject
    private val innerGlowSprite: DisplayObject

    private val dayColorTransform = createColorTransform()
    private val nightColorTransform = createColorTransform()

    /**
     * Events arriving after disposal are ignored.
     */
    private val contextDeltaListener = EventListener<DeltaEvent> { event ->
        if (isDisposed) return@EventListener
        val delta = (event as DeltaEvent).delta as LandscapeContextDelta
        if (delta.all || delta.light) {
            updateLight()
        }
    }

    private val tmpPoint = PointF2()

    /**
     * The sound is panned by the actor's origin. Local x 0 is mapped into the landscape container
     * and then onto -1..1 across the view, so x 200 in an 800-wide view gives -0.5. No sound plays
     * without a sound player.
     */
    private fun playSound(name: String) {
        val soundPool = landscapeView.context.soundPlayer ?: return
        var x = 0f
        tmpPoint.x = x
        val p = localToGlobal(tmpPoint)
        x = landscapeView.container.globalToLocal(p, p).x
        x = x / landscapeView.width * 2 - 1
        val soundManager = SoundManager
        val volume = 0.05f * soundManager.scaleLazy
        soundPool.playSound("yolib/$name", volume, x)
    }


    private val pointerHelper = TapListener()

    init {
        name = "pumpkin"

        isInteractive = true

        val tree = checkNotNull(LandscapeStage.stage.landscapeTextures.landscapeShareTask.spriteTree)

        daySprite = tree.findDob("PumpkinDay") as TextureSprite
        daySprite.name = "day"
        container.addChild(daySprite)
        nightContainer = tree.findDob("PumpkinNight") as DisplayContainer
        nightContainer.name = "night"
        container.addChild(nightContainer)

        // The size is measured after both parts are added, so it covers day and night art. The hit
        // area is the same size, capped at 30 density units per side and centred: density 2 and a
        // 100 by 40 size give a 60 by 40 rect from (-30, -20).
        val s = PointF2()
        DisplayUtils.getSize(this, s)
        width = s.x
        height = s.y

        s.x = MathUtils.min(s.x, Devices.density * 30)
        s.y = MathUtils.min(s.y, Devices.density * 30)
        hitRect = Rect2(-s.x / 2, -s.y / 2, s.x, s.y)
        bodySprite = nightContainer.getChildByNameOrNull("body") as DisplayObject
        innerGlowSprite = nightContainer.getChildByNameOrNull("innerGlow") as DisplayObject

        pointerHelper.start(this, object : TapListener.TapHandler() {
            override fun handle(e: PixiEvent) {
                onClick()
            }
        })
        landscapeView.context.onChange.add(contextDeltaListener)
    }


    private fun onClick() {
        val landscapeContext = landscapeView.context
        if (landscapeContext.isNight) {
            lightSwitchedOn = ! lightSwitchedOn
            updateLight()

            playSound("light_switch_" + 1)
        } else {
            playSound(RandomUtil.randomElement(dogNames))
        }
    }

    /**
     * In debug mode a disposed landscape throws; otherwise the update is skipped.
     */
    private fun updateLight() {
        if (landscapeView.isDisposed) {
            if (DebugFlags.isDebugMode) throw RuntimeException("Landscape is already disposed, landscape=${landscapeView.landscape}")
            return
        }
        val landscapeContext = landscapeView.context
        val lightsOn = landscapeContext.isNight && lightSwitchedOn

        // A NaN distance falls back to worldZ / zoom when a projector exists. If it is still NaN,
        // the exception is logged and 1000 is used, so the colour transforms never receive NaN.
        var distance = this.distance
        if (distance.isNaN()) {
            if (landscapeView.hasProjector()) {

                val projector = landscapeView.projector
                distance = worldZ / projector.zoom
            }
            if (distance.isNaN()) {
                CrashReporter.logException(IllegalStateException("distance is NaN"))
                distance = 1000.0f
            }
        }
        landscapeContext.computeColorTransform(dayColorTransform, distance)

        landscapeContext.computeColorTransform(nightColorTransform, distance, "light")
        daySprite.setColorTransform(dayColorTransform)
        // This visibility also gates the flicker in tick.
        nightContainer.isVisible = lightsOn
        if (lightsOn) nightContainer.setColorTransform(nightColorTransform)

    }

    override fun doDispose() {
        landscapeView.context.onChange.remove(contextDeltaListener)
        pointerHelper.stop()
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updateLight()
    }

    override fun tick(dt: Long) {
        super.tick(dt)

        if (!nightContainer.isVisible) return
        @Suppress("NAME_SHADOWING")
        val dt = dt.toFloat()
        flickerTime += dt * flickerSpeed

        if (flickerTime > flickerDuration) {
            flickerTime = 0f

            // The new duration lands in 1..1.3, since 0.5..1.3 is floored at 1. The new speed
            // lands in 0.00005..0.00045 per dt unit.
            flickerDuration = MathUtils.max(1f, (0.5 + 0.8 * RandomSource.nextFloat()).toFloat())
            flickerSpeed = (0.05f + 0.4f * RandomSource.nextFloat()) / 1000
        }
        // This is a triangle wave from 0 at both ends to flickerDuration at the midpoint. With
        // duration 1 and time 0.5, body alpha is 0.8 and glow 1.2 capped to 1, falling to 0.2 and
        // 0.4 at the ends.
        val phase = (flickerDuration - abs(flickerTime - flickerDuration / 2) * 2).toDouble()

        bodySprite.setAlpha(MathUtils.min(1f, (0.2 + 0.6 * phase).toFloat()))

        innerGlowSprite.setAlpha(MathUtils.min(1f, (0.4 + 0.8 * phase).toFloat()))
    }

}
