/*
 * Builds, lights and animates one plane on the airport landscape. doAttachDob creates the plane's
 * display object from the parent PlanesPart's sprite tree, wraps it in a Dob actor, caches its
 * named light sprites and adds it to the planes container. doAttach subscribes to the ticker,
 * whose ticks advance the actor and then the current Script. updateLight recolors the plane and
 * its lights on light-related context changes and on every horizontal flip. Detach cancels the
 * script, and dob detach removes the display object.
 */
package app.airport

import color.ColorTransformUtil
import color.createColorTransform
import app.common.DebugFlags
import app.common.Log2
import text.StringUtils
import observable.LandscapeContextDelta
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.Dob
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.core.LandscapePart

class PlanePart(private val symbolId: String) : LandscapePart() {
    /**
     * Entry point for ticks.
     */
    private val tickListener = EventListener<Event> {
        // The same delayTime goes to the actor first and then the script, so the script sees the
        // actor already advanced this tick.
        val frame = this@PlanePart.context.ticker.delayTime
        if (!DebugFlags.reportErrors) {
            val content = actor.content as DisplayContainer
            val topLight = content.getChildByNameOrNull("topLight_mc")
            // Blinks the top light: with density 1 it is visible for the first 50 of every 1000
            // ms.
            topLight?.isVisible = (System.currentTimeMillis().toDouble() / DebugFlags.density) % 1000 < 50
        }
        actor.tick(frame)
        this.script?.tick(frame)
    }

    /**
     * Updates light visibility and distance color transforms.
     */
    fun updateLight() {
        // Returns before the lateinit body and closeWingLight are read while the part is not
        // attached.
        if (!isAttached) return

        val content = actor.content as DisplayContainer

        val isNight = context.isNight
        // All plane pieces get the same 200f distance tint.
        setDistanceColorTransform(body, 200f)
        top?.let { setDistanceColorTransform(it, 200f) }
        glow?.let { setDistanceColorTransform(it, 200f) }
        content.getChildByNameOrNull("skin")?.let { setDistanceColorTransform(it, 200f) }

        val fx = createColorTransform()
        // fx is the light-channel transform for the same distance; it tints the night lights and
        // is concatenated onto the wing light color.
        this.context.computeColorTransform(fx, 200f, "light")
        topLight?.let {
            it.isVisible = isNight
            if (isNight) {
                DisplayUtils.setColorTransform(it, fx)
            }
        }

        // The tail spot shows at night, but its light_mc and mask_mc children are kept hidden;
        // checkNotNull throws if either child is missing.
        this.tailSpot?.let {
            it.isVisible = isNight
            it as DisplayContainer
            val light = checkNotNull(it.getChildByNameOrNull("light_mc"))
            val mask = checkNotNull(it.getChildByNameOrNull("mask_mc"))
            light.isVisible = false
            mask.isVisible = false
        }

        this.cabinLight?.let {
            it.isVisible = isNight

            if (isNight) {
                setDistanceColorTransform(it, 200f, "light")
            }
        }

        this.closeWingLight.isVisible = isNight
        // Green while the actor is not flipped and red when flipped, then multiplied by fx.
        var color = if (!actor.isFlipX) 0x00ff00 else 0xff0000
        val transform = createColorTransform()

        ColorTransformUtil.setColor(transform, color)
        ColorTransformUtil.concat(transform, fx)
        DisplayUtils.setColorTransform(closeWingLight, transform)
    }

    /**
     * Assigned in doAttachDob; reading it before that, or after a failed dob creation, throws.
     */
    lateinit var actor: Dob
        private set
    private var script: Script? = null

    private lateinit var body: TextureSprite
    private var top: DisplayObject? = null
    private var glow: DisplayObject? = null
    private var topLight: DisplayObject? = null
    private var tailSpot: DisplayObject? = null
    private var cabinLight: TextureSprite? = null
    /**
     * A symbol without closeWingLight_mc makes the cast in doAttachDob throw.
     */
    private lateinit var closeWingLight: TextureSprite

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.light) {
            this.updateLight()
        }
    }

    private val flipListener = EventListener<Event> {
        updateLight()
    }

    override fun doAttachDob() {
        // The part must sit two levels below a PlanesPart, or checkNotNull or the cast throws.
        val planesPart = checkNotNull(this.parent).parent as PlanesPart
        val spriteTree = planesPart.spriteTree ?: throw RuntimeException("PlanePart exists while planes sprite-tree is not loaded yet")

        val dobObj = spriteTree.createDobWithData(this.symbolId)
        // On failure the part is left without actor and dob; doDetachDob returns early on the null
        // dob.
        if (dobObj == null) {
            Log2.log("PlanePart.doAttachDob() failed to create dob, symbolId=${this.symbolId}")
            return
        }
        val actor = Dob(dobObj)
        this.actor = actor
        actor.data = this
        val content = dobObj as DisplayContainer
        this.dob = dobObj

        val body = spriteTree.addChild2(content, "body_mc") as TextureSprite
        this.body = body

        this.top = spriteTree.addChild2(content, "top")
        this.topLight = spriteTree.addChild2(content, "topLight_mc")
        this.tailSpot = spriteTree.addChild2(content, "tailSpot_mc")
        this.cabinLight = spriteTree.addChild2(content, "cabinLight_mc") as TextureSprite?
        this.closeWingLight = spriteTree.addChild2(content, "closeWingLight_mc") as TextureSprite

        val topLight = this.topLight
        // Inverts the symbol's initial top-light visibility; updateLight below sets it again from
        // isNight.
        topLight?.let { it.isVisible = !it.isVisible }

        // The actor width comes from the body sprite alone.
        actor.width = body.width
        planesPart.container.addChild(actor)

        // Both lights start hidden until updateLight shows them at night.
        this.closeWingLight.isVisible = false
        this.cabinLight?.isVisible = false
        // Each flip re-runs updateLight so the wing light color follows the direction.
        actor.onFlipX.add(this.flipListener)
        updateLight()
    }

    fun getPlanesPart(): PlanesPart = requireParent().parent as PlanesPart

    override fun doAttach() {
        this.context.ticker.onTick.add(this.tickListener)
    }

    /**
     * Clearing the script here means a reattached part starts without one.
     */
    override fun doDetach() {
        this.context.ticker.onTick.remove(this.tickListener)
        this.script?.cancel()
        this.script = null
    }

    override fun doDetachDob() {
        // Without a dob (its creation failed in doAttachDob) there is nothing to take off.
        val dob = this.dob ?: return
        val parent = checkNotNull(dob.parent)
        parent.removeChild(dob)
    }

    /**
     * The previous script is cancelled first, and the new one is given the part's play state
     * before start, so a paused part starts it paused.
     */
    fun setScript(script: Script) {
        val current = this.script
        current?.cancel()
        this.script = script
        script.isPlay = isPlay
        script.start()
    }

    override fun doPlay(play: Boolean) {
        this.script?.isPlay = play
    }

    /**
     * Recurses through the skin tree, setting every child named label to scaleX 1 when the actor
     * is flipped and -1 otherwise; for tailLabel, its inner label, or the tailLabel itself if it
     * has none, gets the same value.
     */
    private fun flipLabels(t: DisplayContainer) {
        for (child in t.children) {
            if (child.name == "label") {
                child.scaleX = if (this.actor.isFlipX) 1f else -1f
            }
            if (child.name == "tailLabel") {
                val tailLabel = child as DisplayContainer
                val label = tailLabel.getChildByNameOrNull("label") ?: tailLabel
                label.scaleX = if (this.actor.isFlipX) 1f else -1f
            }
            if (child is DisplayContainer) {
                flipLabels(child)
            }
        }
    }

    fun updateSkinLabels() {
        val content = this.actor.content as DisplayContainer
        val t = content.getChildByNameOrNull("skin")
        // Does nothing when the content has no skin container.
        if (t is DisplayContainer) {
            flipLabels(t)
        }
    }
    val isBoing: Boolean
        get() = StringUtils.contains(this.symbolId, "Boing1")

    fun setGlow(v: DisplayObject?) {
        // Only stores the glow; it is tinted at the next updateLight.
        this.glow = v
    }
}
