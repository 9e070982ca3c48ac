/*
 * Drives one hanging lamp. It swings on a Stick and places a ground light mask in the lamp's
 * parent. On each update it decides what hangs there: the lamp itself, a heart when isValentine,
 * or an egg actor when pelsaLix shows an egg. The heart and egg objects are added to the parent on
 * first need and removed when their condition ends or on dispose. update also switches light_on,
 * light_off, glow and the ground mask by night, and applies the colour transforms passed in from
 * Lantern.
 */
package yo.lib.gl.town.lantern

import landscape.eastereggs.EggActor
import kotlin.random.Random
import physics.Stick
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.PointF2
import yo.lib.mp.model.landscape.pelsaLix.Egg

/**
 * One lamp of a [Lantern].
 */
class LanternLamp(private val myHost: Lantern, mc: DisplayContainer, private val myGroundSpotXShift: Float) {
    var egg: Egg? = null
    private var eggActor: EggActor? = null
    private var groundLightMask: DisplayObject? = null
    private var heartMc: DisplayObject? = null
    /**
     * Root movie clip under [Lantern.container].
     */
    var mc: DisplayContainer = mc
    /**
     * A stick attached to [mc].
     */
    var stick: Stick
    private val tempPoint: PointF2

    init {
        stick = Stick(mc)
        tempPoint = PointF2()
        // Length is a random 0.7 to 1.0 of 8, so between 5.6 and 8.
        stick.setLength((Random.nextFloat() * 0.3f + 0.7f) * 8)
        stick.friction = 0.98f
        attachGroundLight()
    }

    private fun attachGroundLight() {
        // Throws if the host cannot build the mask, or if the lamp has no parent or that parent
        // has no body child.
        val maskDob = checkNotNull(myHost.buildDobForKeyOrNull("LanternGroundLightMask"))
        maskDob.alpha = 0.3f
        maskDob.name = "ground_light_mask_" + mc.name
        val landscapeView = checkNotNull(mc.parent)
        val body = checkNotNull(landscapeView.getChildByNameOrNull("body"))
        DisplayUtils.getPosition(body, tempPoint)
        maskDob.x = body.x + tempPoint.x / 2f + myGroundSpotXShift
        maskDob.y = tempPoint.y
        // Index 0 places the mask behind the parent's other children.
        landscapeView.addChildAt(maskDob, 0)
        groundLightMask = maskDob
    }

    private fun detachGroundLight() {
        groundLightMask?.parent?.removeChild(groundLightMask!!)
    }

    /**
     * Removes everything this lamp added to its parent, along with the egg wrapper, and resets the
     * swing rotation.
     */
    fun dispose() {
        mc.rotation = 0f
        stick.dispose()
        detachGroundLight()
        heartMc?.let { it.parent?.removeChild(it) }
        heartMc = null
        eggActor?.parent?.let { it.parent?.removeChild(it) }
        eggActor = null
    }

    fun update(colorTransform: FloatArray, airColorTransform: FloatArray) {
        val context = myHost.context
        val isValentine = context.day.isNotableDate(2)
        val egg = egg
        val hasEgg = context.pelsaLix.isEnabled && context.isPelsaLixVisible && egg != null
        // The lamp art is hidden whenever a heart or an egg takes its place.
        mc.isVisible = !isValentine && !hasEgg
        var container: DisplayObject = mc
        // The heart is built once and then moved to mc's position on each update; the stick swings
        // the heart instead of mc.
        if (isValentine) {
            if (heartMc == null) {
                val heartLantern = checkNotNull(myHost.buildDobForKeyOrNull("HeartLantern"))
                mc.parent?.addChild(heartLantern)
                heartMc = heartLantern
            }
            val heart = heartMc
            if (heart != null) {
                heart.x = mc.x
                heart.y = mc.y
                container = heart
            }
        }

        // Once isValentine is false, the heart is removed and cleared, so it is built again the
        // next time it is needed.
        heartMc?.let {
            if (!isValentine) {
                val p = it.parent
                if (p != null) {
                    mc.parent?.removeChild(it)
                }
                heartMc = null
            }
        }

        if (hasEgg) {
            checkNotNull(egg)
            // The egg actor sits in its own wrapper container, which is what gets positioned and
            // removed. It is scaled to 0.65 of vectorScale and rotated by pi.
            if (eggActor == null) {
                val eggActor = EggActor(egg, myHost.view)
                val c = DisplayContainer()
                c.addChild(eggActor)
                mc.parent?.addChild(c)
                eggActor.setScale(myHost.vectorScale * 0.65f)
                eggActor.rotation = Math.PI.toFloat()
                eggActor.distance = myHost.distance
                this.eggActor = eggActor
            }
            // The wrapper follows mc, offset by 2 scaled units in y.
            eggActor!!.parent!!.x = mc.x
            eggActor!!.parent!!.y = mc.y + 2 * myHost.vectorScale
        } else {
            eggActor?.let {
                val p = mc.parent
                if (p != null) {
                    p.removeChild(it.parent!!)
                }
                eggActor = null
            }
        }
        // The stick is re-attached on every update to either mc or the heart; the egg wrapper is
        // only positioned, not attached.
        stick.attachTo(container)
        val lightsOn = myHost.context.isNight
        val bodyMc = mc.getChildByNameOrNull("body")
        val glow = mc.getChildByNameOrNull("glow")
        val lightOn = mc.getChildByNameOrNull("light_on")
        val lightOff = mc.getChildByNameOrNull("light_off")
        // light_on, light_off and body are required; glow is optional.
        checkNotNull(lightOn)
        checkNotNull(lightOff)
        checkNotNull(bodyMc)
        lightOn.isVisible = lightsOn
        lightOff.isVisible = !lightsOn
        bodyMc.setColorTransform(colorTransform)
        glow?.isVisible = lightsOn
        // At night the lit parts take the air transform; by day only light_off is recoloured.
        if (lightsOn) {
            lightOn.setColorTransform(airColorTransform)
            glow?.setColorTransform(airColorTransform)
        } else {
            lightOff.setColorTransform(colorTransform)
        }
        // The ground light shows only at night, and never while the heart is shown.
        groundLightMask?.isVisible = lightsOn && !isValentine
    }

}
