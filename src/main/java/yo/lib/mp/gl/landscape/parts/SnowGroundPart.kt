/*
 * Tints a ground part by distance and season, and can make it tappable. On attach, an interactive
 * container gets its hit rect and a tap listener, and each tap is re-dispatched through onTap;
 * then doUpdate runs. A full or light change in the landscape context reruns doUpdate. doUpdate
 * looks for a snow child, "snow_mc" first and then "snow". If there is one, doUpdate shows it in
 * winter or when snowAlways is set, and tints the snow and the body separately; if there is none,
 * it tints the whole display object with the chosen material.
 */
package yo.lib.mp.gl.landscape.parts

import observable.LandscapeContextDelta
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.Rect2
import yo.lib.mp.gl.landscape.core.LandscapePart

open class SnowGroundPart(name: String, distance: Float) : LandscapePart(name) {
    var snowAlways = false
    @JvmField
    var snowInWinter = false
    @JvmField
    var interactive = false
    val onTap = Signal<PixiEvent>()
    private val tapListener = TapListener()
    private val handleTap = object : TapListener.TapHandler() {
        override fun handle(event: PixiEvent) {
            onTap.dispatch(event)
        }
    }

    var material = "ground"
    var hitRect: Rect2? = null

    init {
        super.setDistance(distance)
    }

    override fun doAttach() {
        // Without a display object nothing is wired and doUpdate does not run.
        var dob = dob ?: return
        if (dob is DisplayContainer) {
            dob.isInteractive = interactive
            if (interactive) {
                // A null hitRect leaves the container's hit area untouched, but taps are still
                // listened for.
                hitRect?.let {
                    dob.setHitRect(it)
                }
                tapListener.start(dob, handleTap)
            }
        }

        doUpdate()
    }

    override fun doDetach() {
        // Only an interactive part started the listener in doAttach, so only then is there one to
        // stop.
        if (interactive) {
            tapListener.stop()
        }
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.light) {
            doUpdate()
        }
    }

    protected open fun doUpdate() {
        var isWinter = context.day.seasonId == "winter"
        // The local copy keeps the field unchanged; for example snowInWinter with season "winter"
        // gives "snow". It is only used when the part has no snow child.
        var material = material
        if (snowAlways || (snowInWinter && isWinter)) material = "snow"
        var container = getContainer()
        var snow = container.getChildByNameOrNull("snow_mc")
        if (snow == null) {
            snow = container.getChildByNameOrNull("snow")
        }
        if (snow != null) {
            var body = container.getChildByNameOrNull("body_mc")
            if (body == null) {
                // The cast assumes a "body" child exists whenever a snow child does.
                body = container.getChildByNameOrNull("body") as DisplayObject
            }
            snow.setVisible(snowAlways || isWinter)
            if (snowAlways || isWinter) {
                setDistanceColorTransform(snow, distance, "snow")
                setDistanceColorTransform(body, distance)
            } else {
                setDistanceColorTransform(body, distance)
            }
        } else {
            val dob = checkNotNull(this.dob)
            var t = dob.requestColorTransform()
            context.computeColorTransform(t, distance, material)
            dob.applyColorTransform()
        }
    }

}
