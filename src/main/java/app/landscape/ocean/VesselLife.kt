/*
 * A ship that sails until it comes within reach of its iceberg, then plays a sinking animation
 * driven by the crash sound's position or, without sound, by time since the state change. The init
 * step finds front and back body and light sprites by name; VesselBehavior records the back parts'
 * start positions, starts the sound, checks for the collision each tick and, once sinking, splits,
 * tilts and lowers the hull until the animation ends.
 */
package app.landscape.ocean

import app.landscape.ocean.BaseSeaLife.Companion.Info
import app.common.App
import app.gl.Vector2
import app.task.SoundTask
import app.task.SoundTaskFactory
import yo.lib.mp.gl.sound.SoundContext
import app.util.EasingFunctions
import ocean.OceanLandscape
import ocean.OceanLandscape2
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.TextureSprite
import kotlin.math.cos
import kotlin.math.sin

class VesselLife(oceanLife: OceanLandscape2, symbolName: String, info: Info): SmallFishLife(oceanLife, symbolName, info) {
    /**
     * Index 0 is the front half and index 1 the back half, in both arrays.
     */
    private val bodySprites: Array<TextureSprite>
    private var lightSprites: Array<TextureSprite>
    /**
     * Must be set before the behavior ticks, since each tick reads it.
     */
    lateinit var iceberg: BaseSeaLife

    /**
     * Both halves are tinted for depth, and their lights show only while the environment is
     * active.
     */
    override fun updateLight() {
        for (i in 0 until 2) {
            context.computeColorTransform(bodySprites[i].requestColorTransform(), worldZ)
            bodySprites[i].applyColorTransform()
            lightSprites[i].isVisible = context.environment.isActive()
        }
    }

    class VesselBehavior(private val vessel: VesselLife): Behavior(vessel) {
        private lateinit var backInitPos: Vector2
        private lateinit var backLightsInitPos: Vector2

        private var sound: SoundTask? = null

        /**
         * Disposes the crash sound, if one was made.
         */
        override fun doFinish() {
            super.doFinish()
            sound?.let {
                it.dispose()
            }
        }

        override fun doStart() {
            super.doStart()
            // Start positions of the back half and its lights, used as the base for all later
            // offsets.
            backInitPos = Vector2(vessel.bodySprites[1].x, vessel.bodySprites[1].y)
            backLightsInitPos = Vector2(vessel.lightSprites[1].x, vessel.lightSprites[1].y)
            val ls = vessel.host.getLandscape() as OceanLandscape
            val path = ls.resultFile
            val soundPath = path?.getPath()
            // A sound exists only when the landscape has a result file with a path; otherwise
            // timing falls back to the state start time.
            if (soundPath != null) {
                // Ships farther than 760 play quieter, and the global sound volume scales both
                // levels.
                val volume = if (vessel.worldZ > 760f) 0.1f else 0.25f
                val context = checkNotNull(vessel.landscapeView.getContext())
                val soundContext = checkNotNull(context.taskContext)
                val task = SoundTaskFactory.create(soundContext, soundPath)
                task.setLoop(false)
                task.setVolume(volume * SoundContext.volume)
                task.start()
                sound = task
            }
        }

        override fun doTick(time: Long) {
            val now = App.now()
            val f2 = actor.height/actor.scale
            updatePosition(time, now, f2)
            // Once sinking, only the animation runs; otherwise a collision occurs when the iceberg
            // lies less than 0.54 of the ship's width ahead in the travel direction, which marks
            // both as state 1, reverses the iceberg's velocities at 30% (vx 10 becomes −3) and
            // plays the sound.
            if (vessel.isSinking()) {
                updateFrame(now, f2)
            }
            else {
                //check for collision
                if ((vessel.iceberg.worldX - actor.worldX)*actor.directionSign < actor.width*0.54f ) {
                    vessel.state = 1
                    vessel.iceberg.state = 1
                    vessel.iceberg.vx = vessel.iceberg.vx * -0.3f
                    vessel.iceberg.baseVelocity = vessel.iceberg.baseVelocity * -0.3f
                    sound?.isPlay = true
                }
            }
        }

        override fun updateFrame(time: Long, scale: Float) {
            val s = sound
            // Following the sound keeps the animation in step with the audio; otherwise
            // milliseconds since the state change are turned into seconds.
            val timeSeconds = if (s !=null && s.isPlaying())
                s.position*1.01f + 0.1f
            else 0.001f* (time - vessel.getStateStartTime())

            val r = 0.5f*scale
            // The animation spans 20 seconds, and past 22 seconds (frame 1.1) the behavior
            // finishes.
            val frame = timeSeconds/20f
            if (frame > 1.1f) {
                finish()
                return
            }

            //up-down
            val y = EasingFunctions.progress(0.1139f, 0.62862f, frame)
            val xModYT = EasingFunctions.cubicBezier(Vector2(0.26f, 0.01f), Vector2(0.49f, 0.28f), y)

            val yValue = 0.33f*xModYT
            // Angles are built in degrees and turned into radians with 0.017453292.
            val yStartAngle = xModYT*7f*0.017453292f + EasingFunctions.progress(0.502896f, 0.937054f, frame)*60f*0.017453292f

            val shSpeed = EasingFunctions.progress(0.6840494f, 0.84334856f, frame)

            val yRotatePartSpeed = EasingFunctions.progress(0.67467886f, 0.8902013f, frame)
            val xModYRotateY = EasingFunctions.cubicBezier(Vector2(0.82f, -0.05f), Vector2(0.6f, 1.45f), yRotatePartSpeed)
            val yRotate = -yValue * xModYRotateY
            var rotate = -yStartAngle*xModYRotateY

            val maxShSpeed = 0.84334856f
            val betweenMinMax = EasingFunctions.normalize(frame, maxShSpeed, 1f)
            // The back half tips by the square of its progress through the last stretch, up to 45
            // degrees (0.785 radians) at the end.
            val backAngle = betweenMinMax*betweenMinMax*45f*0.017453292f
            rotate += backAngle

            // Summed sines make the back lights flicker, and the rising term turns them off for
            // good later on.
            val backLightsIntensity = sin(337f*frame)*cos(310f*frame)*sin(270f*frame) + (shSpeed*2f - 1f)
            val backLightsIsOn = backLightsIntensity < 0f && vessel.context.environment.isActive()
            vessel.lightSprites[0].setVisible(backLightsIsOn)
            vessel.lightSprites[1].setVisible(backLightsIsOn)

            val a = EasingFunctions.progress(0.11498297f, 0f, frame)

            val p0 = Vector2(0f, yRotate*r)
            // The back half's drop is rotated with its tilt, converted to degrees, because
            // rotated() takes degrees while sprite rotation takes radians.
            val pU = Vector2(0f, (betweenMinMax*betweenMinMax*betweenMinMax + 0.2f*betweenMinMax)*2f*r).rotated(-backAngle*57.295776f)
            val p = p0.plus(pU)

            // Forward speed follows a factor of the base velocity as the ship slows.
            vessel.vx = a*vessel.baseVelocity
            var pRotated = backInitPos.plus(p).rotated(57.295776f*rotate)
            vessel.bodySprites[1].x = pRotated.x
            vessel.bodySprites[1].y = pRotated.y
            vessel.bodySprites[1].rotation = rotate
            pRotated = backLightsInitPos.plus(p).rotated(57.295776f*rotate)
            vessel.lightSprites[1].x = pRotated.x
            vessel.lightSprites[1].y = pRotated.y
            vessel.lightSprites[1].rotation = rotate
            // The whole ship sinks by up to 0.33·r below its base line while tilting by the
            // starting angle.
            vessel.content.y = baseY + yValue*r
            vessel.content.rotation = yStartAngle

        }
    }

    override fun createBehavior(): Behavior {
        return VesselBehavior(this)
    }

    init {
        val c1 = content as DisplayContainer
        val front = checkNotNull(c1.getChildByNameOrNull("front")) as DisplayContainer
        val back = checkNotNull(c1.getChildByNameOrNull("back")) as DisplayContainer
        bodySprites = arrayOf(checkNotNull(front.getChildByNameOrNull("body")) as TextureSprite, checkNotNull(back.getChildByNameOrNull("body")) as TextureSprite)
        lightSprites = arrayOf(checkNotNull(front.getChildByNameOrNull("light")) as TextureSprite, checkNotNull(back.getChildByNameOrNull("light")) as TextureSprite)
        // The ship's width is taken as 1.9 times the symbol's, which widens the collision
        // distance.
        width = width*1.9f
    }
}
