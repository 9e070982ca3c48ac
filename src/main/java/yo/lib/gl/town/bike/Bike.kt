/*
 * Mounts a bike graphic onto a man's armature and keeps its lights and pedalling tied to the man's
 * speed and the landscape's light. build() is called after construction. It inserts the bike
 * beside the right leg, moves the lamp and an optional head light onto the man, and sets the bell
 * sounds. It also subscribes to landscape changes, taps and disposal. Taps change the speed
 * through setSpeed, which rescales the armature animation and writes shatunRotationSpeed for the
 * ride script. On disposal, the subscriptions made in build are removed.
 */
package yo.lib.gl.town.bike

import app.util.IntFormat
import observable.LandscapeContextDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.pixi.SpriteTree
import yo.lib.gl.town.man.Boy
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManBody
import yo.lib.mp.gl.landscape.core.LandscapeView

class Bike(private val spriteTree: SpriteTree, private val landscapeView: LandscapeView?, private val man: Man, val mc: DisplayContainer) {
    /**
     * Set only when a landscape view exists; while it is null, updateLight skips it.
     */
    private var headLightMc: DisplayObject? = null
    private val lampMc: DisplayObject

    private var tapCount = 0

    /**
     * Multiplies the shatun rotation; build lowers it to 0.95 for a Boy.
     */
    var shatunFactor = 1f
    @JvmField
    var shatunRotationSpeed = 1f

    /**
     * Undoes the three subscriptions made in build.
     */
    private val onManDisposed = object : EventListener<ActorEvent> {
        override fun onEvent(event: ActorEvent) {
            man.onTap.removeListener(onTap)
            man.onDisposed.removeListener(this)
            this@Bike.landscapeView?.context?.onChange?.removeListener(onLandscapeContextChange)
        }
    }

    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(e: DeltaEvent) {
            val delta = e.delta as LandscapeContextDelta
            // Only light or season changes alter the tints, so other deltas are ignored.
            if (delta.lightChanged || delta.seasonChanged) {
                updateLight()
            }
        }
    }

    init {
        this.lampMc = mc.getChildByName("lamp")
    }

    fun build() {
        if (man is Boy) {
            shatunFactor = 0.95f
            mc.scaleX = 0.7214391f
            mc.scaleY = 0.7214391f
        }

        val body = man.body as ManBody
        body.selectArmature("Bike")
        body.setAnimationName("default")

        // attach
        mc.x = 0f
        mc.y = 0f
        val ma = body.requireCurrentArmature()
        val front = ma.findBone("LegRight").display as DisplayObject
        val display = ma.display
        // Inserting right after the LegRight bone's display puts the bike above that leg and below
        // any later children.
        display.addChildAt(mc, 1 + display.children.indexOf(front))

        // convert lamp
        val lamp = mc.getChildByName("lamp")
        tempPoint.x = lamp.x
        tempPoint.y = lamp.y
        // The lamp's local point goes to global through mc and back into the man's space, so it
        // keeps its place when moved to the man. tempPoint serves as both input and output.
        val lampGlobal = mc.localToGlobal(tempPoint, tempPoint)
        val lampLocal = man.globalToLocal(lampGlobal, lampGlobal)
        lamp.x = lampLocal.x
        lamp.y = lampLocal.y
        man.addChild(lamp)

        // create head lamp

        if (landscapeView != null) {
            val vectorScale = man.vectorScale
            // The offset is in unscaled units times vectorScale; for example, vectorScale 2 gives
            // (-95, -164).
            tempPoint.x = -47.5f * vectorScale
            tempPoint.y = -82 * vectorScale
            val headGlobal = mc.localToGlobal(tempPoint, tempPoint)
            val headLocal = man.globalToLocal(headGlobal, headGlobal)

            val headMc = this.spriteTree.requireDob("HeadLight")
            headMc.setScaleX(man.vectorScale)
            headMc.setScaleY(man.vectorScale)
            headMc.x = headLocal.x
            headMc.y = headLocal.y
            headMc.name = "head_light"
            headMc.alpha = 0.7f
            man.addChild(headMc)
            headLightMc = headMc
        }

        // Applies the current tint before any context change arrives.
        updateLight()

        val soundNames = ArrayList<String>()
        for (i in 0 until 2) {
            soundNames.add("bike_bell-" + IntFormat.format(i + 1))
        }

        man.tapSoundNames = soundNames.toTypedArray<String>()

        landscapeView?.context?.onChange?.add(onLandscapeContextChange)
        man.onDisposed.add(onManDisposed)
        man.onTap.add(onTap)
    }

    private val onTap = object : EventListener<PixiEvent> {
        override fun onEvent(e: PixiEvent) {
            var speed = 0f
            // Starting from speed s, taps give s/2, then s/4, then s again, so every third tap
            // restores the starting speed.
            if (tapCount % 3 == 0) {
                speed = man.speed / 2
            }
            if (tapCount % 3 == 1) {
                speed = man.speed / 2
            }
            if (tapCount % 3 == 2) {
                speed = man.speed * 4
            }
            setSpeed(speed)

            tapCount++
        }
    }


    fun setSpeed(speed: Float) {
        man.speed = speed

        // Cancels the man's own scaling. With scale 0.5 and vectorScale 2 the ratio is 1, so speed
        // 2 gives a time scale of 7.62.
        val scaleRatio = 1 / man.scale / man.vectorScale
        val manArmature = man.body.requireCurrentArmature()
        manArmature.animation.setTimeScale(3.81f * speed * scaleRatio)

        // Negative and converted from degrees to radians, and the ride script applies it per
        // millisecond. A smaller mc.scaleX spins it faster.
        shatunRotationSpeed = (-speed * 1.0f * scaleRatio / mc.scaleX * shatunFactor * Math.PI / 180).toFloat()
        man.updateXSpeed()
    }

    protected fun updateLight() {
        val lv = this.landscapeView ?: return
        // The depth divided by the projector zoom is passed with a tint name to
        // fillColorTransform.
        val normalZ = man.worldZ / lv.projector.zoom
        val optionsContext = lv.context

        headLightMc?.let {
            // The head light shows only at night.
            it.isVisible = optionsContext.isNight
            val colorTransform = it.requestColorTransform()
            lv.context.fillColorTransform(colorTransform, normalZ, "light")
            it.applyColorTransform()
        }

        val lampColorTransform = lampMc.requestColorTransform()
        // The lamp gets the light tint at night and the ground tint otherwise.
        lv.context.fillColorTransform(lampColorTransform, normalZ, if (optionsContext.isNight) "light" else "ground")
        lampMc.applyColorTransform()
    }

    /**
     * Scratch point reused by the coordinate conversions in build.
     */
    private val tempPoint = PointF2()
}
