/*
 * Moves one boat across the sea channel chosen by cutterIndex, with a looping motor sound.
 * doAttachDob builds the Boat from the "Cutter" sprite, adds it to the channel and subscribes the
 * tick listener. startMotion must then set motionScript before the first tick, because the
 * listener requires it. When the script finishes without being cancelled, the cutter asks its
 * CuttersPart parent to remove it.
 */
package seaside

import app.random.RandomUtil
import app.task.SoundClip
import app.task.SoundManager
import app.task.SoundPool
import observable.LandscapeContextDelta
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.BoundedMoveScript
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * A cutter boat crossing one of the sea channels.
 */
public class Cutter(cutterIndex: Int) : LandscapePart() {
    lateinit var boat: Boat
        private set
    private val cutterIndex: Int
    private var motionScript: Script? = null
    private lateinit var motorSoundLoop: SoundClip
    private val scriptListener = object : Script.OnFinishCallback {
        override fun onEvent(s: Script) {
            // Cancelled scripts come from doDetach, so removal is skipped there to avoid disposing
            // a part that is already detaching.
            if (checkNotNull(motionScript).isCancelled) return
            (parent as CuttersPart).removeCutter(this@Cutter)
        }
    }
    private val tickListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val t = context.ticker.delayTime
            checkNotNull(motionScript).tick(t)
        }
    } 
    
    private fun randomSpeed(): Float {
        val q = RandomUtil.randomBetween(5f, 10f)
        // Magnitude is 5 to 10 with a random sign. After vectorScale and Boat's factor of 20, vx
        // is 100 to 200 times the scale.
        return if (Math.random() < 0.5) -q else q
    }
    
    private fun updateLight() {
        setDistanceColorTransform(checkNotNull(dob), boat.worldZ, "snow")
    }
    
    
    public fun startMotion(randomStart: Boolean = false) {
        val scale = vectorScale
        val config = Sea.channelConfigs[cutterIndex]
        // Depth is drawn from the channel's minZ..maxZ range.
        val q = RandomUtil.randomBetween(config.minZ, config.maxZ)
        boat.worldZ = q
        boat.reflectZ()
        val speed = randomSpeed()
        boat.speed = speed * scale
        updateLight()
        boat.worldY = Sea.boatY * scale
        val s = BoundedMoveScript(boat)
        motionScript = s
        // The path runs past both channel ends by 100 * scale, and the same distance is used as
        // the script's fade distance.
        val FADE_DISTANCE = 100 * scale
        s.isPlay = isPlay
        s.startX = config.minX * scale - FADE_DISTANCE
        s.endX = config.maxX * scale + FADE_DISTANCE
        s.screenWidth = landscape.getScreenWidth().toFloat()
        s.fadeDistance = FADE_DISTANCE
        val max = Sea.channelConfigs[0].minZ
        // Volume falls with the square of depth relative to channel 0: twice that minZ gives a
        // quarter of 0.25 times scaleLazy.
        s.maxAlpha = (max * max) / (q * q) * 0.25f * SoundManager.scaleLazy
        s.tween = motorSoundLoop
        // A random start places the boat anywhere on the path. Otherwise it starts at the end it
        // moves away from: rightward boats start at startX, leftward boats at endX.
        val posX = if (randomStart) RandomUtil.randomBetween(s.startX, s.endX) else if (boat.vx > 0) s.startX else s.endX
        boat.screenX = posX
        s.onFinishCallback = scriptListener
        s.start()
    }
    
    override fun doAttachDob() {
        motorSoundLoop = SoundPool.createLoop(soundManager, "yolib/cutter_loop_short_1.ogg")
        val cuttersPart = parent as CuttersPart
        val channel = cuttersPart.sea.channels[cutterIndex]
        // With no "Cutter" sprite this returns before the boat and tick listener are set up,
        // leaving dob null. CuttersPart checks for that and removes the cutter. The sound loop is
        // already created by then.
        val dob0 = buildDobForKeyOrNull("Cutter") as TextureSprite? ?: return
        val boat = Boat(dob0)
        this.boat = boat
        boat.scale = 3.5f
        boat.projector = cuttersPart.sea.waterModel
        channel.addChild(boat)
        // Both createdDob and dob point at the Boat, so the base part treats the boat as this
        // part's display object.
        createdDob = boat
        dob = boat
        
        context.ticker.onTick.add(tickListener)
    }
    
    
    override fun doDetach() {
        motorSoundLoop.onRelease()
        context.ticker.onTick.remove(tickListener)
        // Cancelling makes the finish callback skip removal.
        motionScript?.cancel()
        motionScript = null
    }
    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.sizeChanged || delta.lightChanged) updateLight()
    }
    override fun doPlay(play: Boolean) {
        // Pausing is passed to the script, which stops motion while the ticker keeps calling it.
        motionScript?.isPlay = play
    }
    
    init {
        this.cutterIndex = cutterIndex
    }
}
