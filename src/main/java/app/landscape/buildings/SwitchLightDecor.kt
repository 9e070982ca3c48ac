/*
 * A wall light switch whose flag rotates between two angles when tapped. A tap plays a panned
 * click, flips switchOn and sets the target angle; a ticker listener then steps the flag toward
 * that angle and removes itself on arrival, with lit tracking whether it should be running. The
 * body, the flag and an optional snow layer are tinted from the landscape context on attach and
 * whenever the sky or light changes.
 */
package app.landscape.buildings

import color.createColorTransform
import app.task.SoundManager
import observable.LandscapeContext
import observable.LandscapeContextDelta
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.PointF2
import yo.lib.mp.gl.landscape.core.LandscapePart

class SwitchLightDecor(name: String, distance: Float) : LandscapePart(name) {
    private lateinit var body: DisplayObject
    private var snow: DisplayObject? = null
    private lateinit var flag: DisplayObject
    private var switchOn = false
    /**
     * Target rotation for the flag: 0 when switched on, minus half pi when off.
     */
    private var angle = 0f
    /**
     * True while frameListener is meant to be on the ticker; doDetach reads it to unregister.
     */
    private var lit = false
    private val colorTransform = createColorTransform()
    private val angularSpeed = 0.0031415927f

    init {
        this.distance = distance
    }

    private val tmpPoint = PointF2()
    private val touchHandler = TapListener()
    private val touchListener = object : TapListener.TapHandler() {
        override fun handle(event: PixiEvent) {
            playSwitchSound()
            switchOn = !switchOn
            angle = if (switchOn) 0f else -(Math.PI / 2).toFloat()
            updateListener()
        }
    }

    // Turns the flag toward the target angle each tick and stops once it is reached
    private val frameListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            val dt = context.ticker.delayTime
            // delayTime is used undivided here: with delayTime 16 the step is about 0.05 radians.
            var dAngle = angularSpeed * dt
            if (angle < flag.rotation) dAngle = -dAngle
            // direction is 1 when moving up, and sign is 1 when the step would end above the
            // target; they match once the step reaches or passes the target. For example, rotation
            // -0.03, target 0 and step 0.05 give both 1, so the flag snaps to 0.
            val direction = if (dAngle > 0) 1 else 0
            val sign = if (flag.rotation + dAngle > angle) 1 else 0
            if (direction == sign) {
                flag.rotation = angle
                context.ticker.onTick.removeListener(this)
                lit = false
            } else {
                flag.rotation = flag.rotation + dAngle
            }
        }
    }

    private fun playSwitchSound() {
        val view = view
        val soundName = "light_switch_1"
        // Without a sound player the tap still toggles the switch; only the sound is skipped.
        val soundPool = view.context.soundPlayer ?: return
        tmpPoint.x = 0f
        // Only x is reset on the shared point, which then receives the global result and, in the
        // next line, the view-local one.
        val globalPoint = container.localToGlobal(tmpPoint)
        // Horizontal position mapped to a -1..1 pan
        val x = checkNotNull(view.dob).globalToLocal(globalPoint, globalPoint).x / view.width * 2 - 1
        // Volume is the global scale times 0.05; an x of half the view width gives a pan of 0.
        soundPool.playSound("yolib/" + soundName, SoundManager.scaleLazy * 0.05f, x, 0)
    }

    private fun updateListener() {
        val need = flag.rotation != angle
        // Nothing changes when lit already matches whether the flag still differs from its target.
        if (lit == need) return
        lit = need
        if (!lit) {
            context.ticker.onTick.removeListener(frameListener)
        }
        context.ticker.onTick.addListener(frameListener)
    }

    private fun updateLight() {
        LandscapeContext.applyTransform(context, colorTransform, distance)
        body.colorTransform = colorTransform
        flag.colorTransform = colorTransform
        if (snow != null) {
            // Snow gets its own variant of the transform, computed after the body and the flag
            // have been assigned.
            LandscapeContext.applyTransform(context, colorTransform, distance, "snow")
            snow!!.colorTransform = colorTransform
        }
    }

    override fun doAttach() {
        body = container.getChildByName("body")
        snow = null
        // Snow is optional; when it is absent, updateLight skips it.
        snow = container.getChildByNameOrNull("snow")
        flag = container.getChildByName("flag")
        // Starts at minus half pi, matching the off target, since switchOn starts false.
        flag.rotation = -(Math.PI / 2).toFloat()
        updateLight()
        container.isInteractive = true
        touchHandler.start(container, touchListener)
    }

    override fun doDetach() {
        // The frame listener is registered only while lit, so only then is it removed.
        if (lit) {
            context.ticker.onTick.removeListener(frameListener)
        }
        touchHandler.stop()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // Tints are recomputed only for sky or light changes; other deltas leave them as they are.
        if (delta.skyChanged || delta.lightChanged) {
            updateLight()
        }
    }
}
