/*
 * Shows one ocean animal sprite and animates it leaping out of the water. Each animal gets a
 * random facing, depth and jump height. The constructor finds the sprite by name in the shared
 * sprite tree, wraps it in a clipped container and scales the actor from the sprite's measured
 * width and info.length. doAdded must run before any jump because it creates the lateinit
 * reflection and the three splash emitters; doStageRemoved detaches the light listener and the
 * reflection. JumpAction moves the sprite along a parabola each tick, drives the splash timing and
 * a moving ripple point, plays a splash sound once, then finishes and exits the actor.
 */
package ocean

import app.common.App
import app.common.FloatRange
import app.belneto.WaterLayer
import random.RandomSource
import app.random.RandomUtil
import app.util.EasingFunctions
import observable.LandscapeContextDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.gl.actor.DragScript
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureSprite
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeReflection
import kotlin.math.abs
import kotlin.math.atan

open class OceanAnimal(
    val oceanLife: OceanLandscape2,
    name: String,
    val info: AnimalInfo,
) : LandscapeActor(
    oceanLife.view,
   DisplayContainer()
) {

   /**
    * Nothing here changes this value from 0; doTick adds it to the sprite rotation.
    */
   protected val speed: Float = 0f

    lateinit var reflection: LandscapeReflection.Reflection

    /**
     * The cast fails if the landscape is not an OceanLandscape.
     */
    private val oceanReflection: LandscapeReflection
        get() = (oceanLife.landscape as OceanLandscape).reflection

    private val sprite: TextureSprite
    private lateinit var splash0: AnimalSplashParticles
    private lateinit var splash1: AnimalSplashParticles
    private lateinit var splash2: AnimalSplashParticles
    var scaleFactor = 1.0f


   private val spriteContainer: DisplayContainer

    init {
        zOrderUpdateEnabled = true
        worldY = 0f
        direction =
            if (RandomSource.random.nextFloat() < 0.5f) 1 else 2
        worldZ = RandomUtil.randomInRange(info.zRange)
        // scaleFactor multiplies both the jump height and the slope used for rotation in doTick.
        scaleFactor = (RandomUtil.randomInRange(info.jumpHeightRange))
        spriteContainer = DisplayContainer()
        sprite = checkNotNull(oceanLife.spriteTree.findChild(name)) as TextureSprite
        spriteContainer.addChild(sprite)
        container.addChild(spriteContainer)

        // allow sprite to stick out of actor if needed
        val m = 8.0f
        // The clip spans 8 sprite widths on each side and 8 heights above the origin, with nothing
        // below it, because a jump moves the sprite to negative y.
        spriteContainer.clipRect =
            Rect2(-sprite.width * m, -sprite.height * m, sprite.width * 2 * m, sprite.height * m)
        val actorSize = PointF2()
        DisplayUtils.getSize(content, actorSize)
        // Example: content 20 wide, length 4 gives 0.5 * 4 * 1.5 = 3.0.
        val scale = 10 / actorSize.x
        this.scale = scale * info.length * 1.5000001f
    }

   private fun onLandscapeContextChange(event: DeltaEvent?) {
        checkNotNull(event)
        val delta = event.delta as LandscapeContextDelta
        if (delta.lightChanged || delta.colorChanged) {
            updateLight()
        }
    }

    private fun updateLight() {
        val t = content.requestColorTransform()
        context.computeColorTransform(t, worldZ)
        content.applyColorTransform()
    }

    override fun doAdded() {
        super.doAdded()
        updateLight()
        context.onChange.add(this::onLandscapeContextChange)
        // The reflection mirrors spriteContainer, so it follows the sprite offsets set during a
        // jump.
        reflection = LandscapeReflection.Reflection(spriteContainer)
        reflection.alpha = 0.4f
        oceanReflection.addReflection(reflection)
        splash0 = AnimalSplashParticles(this)
        splash1 = AnimalSplashParticles(this)
        splash2 = AnimalSplashParticles(this)
        addChild(splash0)
        addChild(splash1)
        addChild(splash2)
        splash0.strengthScale = 0.7f
        splash1.strengthScale = 1f
        splash2.strengthScale = 0.7f
        splash2.particles.glowScale = 1.5f
        splash2.rateScale = 1.9f
        // splash0 tilts 45 degrees toward the sign of jumpWidth; a jumpWidth of 0 gives no tilt.
        splash0.particles.setRotation(Math.signum(info.jumpWidth) * 45, 30f)
        splash1.particles.setRotation(0f, 70f)
        splash2.particles.setRotation(0f, 20f)
        splash1.particles.opacity = 0.75f
        // Both side splashes end up at 0.375 opacity.
        splash0.particles.opacity = splash1.particles.opacity * 0.5f
        splash2.particles.opacity = splash1.particles.opacity * 0.5f
        // s is the sprite width without the actor scale. splash1 and splash2 sit splashDistance
        // sprite widths along x, which matches the sprite x offset when t equals splashDistance /
        // jumpWidth.
        val s = sprite.width / scale
        splash1.x = s * info.splashDistance
        splash2.x = splash1.x
        splash0.start()
    }

    override fun doStageRemoved() {
        context.onChange.remove(this::onLandscapeContextChange)
        super.doStageRemoved()

        oceanReflection.removeReflection(reflection)
    }

    open fun updateScreenX() {
        // A random x across the view width, converted into oceanLife container coordinates.
        var x = context.view.screenWidth * RandomSource.random.nextFloat()
        val p = PointF2(x, 0f)
        screenX = oceanLife.container.globalToLocal(p, p).x
    }

    fun placeNear(startX: Float, z: Float, r: Float) = randomizePosition(startX, z, r)

    /**
     * r widens both spreads. Example: view width 1000 and r 0.2 give startX ± 100; zRange 100..300
     * with the same r gives z ± 20.
     */
    fun randomizePosition(startX: Float, z: Float, r: Float) {
        val width = landscapeView.width
        val diszEx = width * r
        val p = (info.zRange.end - info.zRange.start) * r * 0.5f
        this.worldZ = z + RandomUtil.randomBetween(-p, p)
        this.screenX = startX + RandomUtil.randomBetween(-diszEx, diszEx) * 0.5f
        autoSizeAndHitArea()
    }

    override fun doTap(e: PixiEvent) {
    }

    fun jump() {
        runScript(JumpAction(this))
    }

    class JumpAction(private val animal: OceanAnimal) : DragScript(animal) {
        private var v = 0f
        private var splashed = false
        private var duration = 0f
        private var startTime: Long = 0
        private var soundId = -1
        private val cell = animal.oceanLife.water
        private val effects = cell.touchRipples
        private var durationScale = 1f
        private val smallSplashSound = "splash2.ogg"
        private val bigSplashSound = "splash1.ogg"

        override fun doFinish() {
            super.doFinish()
            effects.removePoint(soundId)
        }

        override fun doStart() {
            animal.sprite.rotation = v
            // The sprite starts two heights below the origin until the first tick repositions it.
            animal.sprite.y = animal.sprite.height * 2f
            startTime = App.now()
            soundId = effects.addPoint()
            durationScale = EasingFunctions.ease(abs(animal.info.jumpWidth), animal.info.jumpWidth, animal.scaleFactor) * 2f
        }

        override fun doTick(dt: Long) {
            // dt is in milliseconds, so duration counts seconds.
            duration += 0.001f * dt
            val time = duration
            animal.splash0.time = time
            animal.splash1.time = time
            animal.splash2.time = time
            if (isPlaySimulation) {
                val renderer = checkNotNull(animal.stage).renderer
                animal.splash0.render(renderer, renderer.transform)
                animal.splash1.render(renderer, renderer.transform)
                animal.splash2.render(renderer, renderer.transform)
            }
            // t reaches 1 at a quarter of info.duration * durationScale; for example, 4 s and
            // scale 1 give t = 1 after 1 s.
            val t = duration / (animal.info.duration * durationScale * 0.25f)
            val k = 1f / (animal.info.jumpWidth * animal.info.jumpWidth)
            // dx runs from -1 to 1 as t goes from 0 to 1, so y is 0 at both ends and peaks at
            // -height * scaleFactor when t is 0.5.
            val dx = t * 2f - 1f
            val dy = k * 2f * dx * animal.scaleFactor
            animal.sprite.y = (dx * dx - 1f) * animal.sprite.height * animal.scaleFactor
            animal.sprite.y += animal.sprite.height * animal.info.yBias
            animal.sprite.x = animal.sprite.width * t * animal.info.jumpWidth
            animal.sprite.rotation = atan((dy * animal.info.angularDamping).toDouble()).toFloat() + animal.speed
            // worldX is shifted by the sprite offset only long enough to read the screen position
            // for the ripple, then restored.
            val x = actor.worldX
            actor.worldX += animal.sprite.x * actor.directionSign
            val p = PointF2(actor.screenX, actor.screenY)
            // Divides by the view size to get 0..1 coordinates.
            p.x /= cell.landscapeView.width.toFloat()
            p.y /= cell.landscapeView.height.toFloat()
            effects.movePoint(cell, p, soundId)
            actor.worldX = x
            // Fires once, after t passes 0.65 and only on liquid water. Example volume: worldZ 250
            // gives f = 0.5, so a big animal plays at 0.0625 * 0.7 of the master volume. The pan
            // runs from -1 to 1 across the view.
            if (!splashed && t > 0.65f && cell.state == WaterLayer.WaterState.LIQUID) {
                animal.splash1.start()
                splashed = true
                val soundPlayer = checkNotNull(animal.landscapeView.context.soundPlayer)
                val big = animal.info.length > 10
                val s = if (big) bigSplashSound else smallSplashSound
                val f = 1f - animal.worldZ / 500f
                soundPlayer.playSound(
                    s,
                    f * f * 0.25f * animal.landscapeView.context.soundManager.getVolume() * (if (big) 0.7f else 0.4f),
                    (actor.screenX / animal.landscapeView.width) * 2 - 1
                )
            }
            // This check runs every tick, so splash2 starts again whenever it is inactive and t is
            // past 0.95.
            if (!animal.splash2.isActive && t > 0.95f) {
                animal.splash2.start()
            }
            // With the 1 s example above, the jump ends after 2.5 s.
            if (t > 2.5f) {
                finish()
                actor.exited()
            }
        }
    }

    companion object {
        /**
         * Per-species tuning: the z range for depth, length for scale and sound choice, duration
         * and jumpWidth for timing and horizontal travel, and yBias as a vertical offset in sprite
         * heights.
         */
        data class AnimalInfo(
            val delay: Float,
            val zRange: FloatRange,
            val length: Int,
            val duration: Float,
            val angularDamping: Float,
            val jumpWidth: Float,
            val jumpHeightRange: FloatRange,
            val yBias: Float,
            val splashDistance: Float
        )
    }
}
