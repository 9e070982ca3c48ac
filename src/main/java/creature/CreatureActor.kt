/*
 * Wraps a CreatureBody as an interactive, z-ordered landscape actor whose colour follows the
 * landscape light. Adding the actor passes the current play state to the body, subscribes to
 * landscape context changes and applies the light once. Removing it unsubscribes, and disposing it
 * also disposes the body. Later play changes are forwarded to the body.
 */
package creature

import app.common.Log2
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.Rect2
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import observable.LandscapeContextDelta
import yo.lib.mp.gl.landscape.core.LandscapeView

open class CreatureActor(landscapeView: LandscapeView, val bodyCon : CreatureBody): LandscapeActor(landscapeView, bodyCon.body) {
    init {
        isInteractive = true
        this.isZOrderUpdateEnabled = true
    }

    private fun onLandscapeContextChange(e: DeltaEvent?) {
        val d = e?.delta as LandscapeContextDelta
        // Light is recomputed only when the whole context or its light part changed, not on other
        // context deltas.
        if (d.all || d.light ) {
            updateLight()
        }
    }

    fun updateHitRect() {
        val w = bodyCon.hitRect
        val s = content.scale
        // The body's hit rect is multiplied by the content scale, so a rect 10 wide at scale 0.5
        // becomes 5 wide.
        hitRect = Rect2(w.left*s, w.top*s, w.width*s, w.height*s)
    }

    override fun doAdded() {
        super.doAdded()
        bodyCon.setPlay(isPlay)
        landscapeView.context.onChange.add(this::onLandscapeContextChange)
        updateLight()
    }

    override fun doDispose() {
        Log2.debug("doDispose")
        super.doDispose()
        bodyCon.dispose()
    }

    override fun doRemoved() {
        super.doRemoved()
        landscapeView.context.onChange.remove(this::onLandscapeContextChange)
    }


    open fun updateLight() {
        // The tint factor is depth over zoom, so worldZ 400 at zoom 2 gives 200. The context fills
        // the transform from it, and the transform is applied to the content afterwards.
        val factor = worldZ/landscapeView.projector.zoom
        val colorTransform = content.requestColorTransform()
        landscapeView.context.fillColorTransform(colorTransform, factor)
        content.applyColorTransform()
    }

    override fun doPlayChange(play: Boolean) {
        bodyCon.setPlay(isPlay)
    }
}
