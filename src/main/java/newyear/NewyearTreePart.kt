/*
 * Places the shared new year tree sprite in the landscape, and counts it as ready only while
 * seasonal garlands are visible. Once the sprite is loaded, createSprite wraps the
 * "NewyearTreeSymbol" container in a NewyearTreeController and passes it the distance and play
 * state. releaseSprite disposes that controller. Changes to garland visibility and to the day both
 * call updateAttached, and play changes are passed on to the controller.
 */
package newyear

import observable.LandscapeContextDelta
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.SpriteTree
import yo.lib.mp.gl.landscape.core.PreloadSprite

class NewyearTreePart(distance: Float, order: String, flags: String) : PreloadSprite("landscape/share/newyearTree", order, flags) {

    /**
     * Null before createSprite and after releaseSprite, so it is only accessed with a safe call.
     */
    private var controller: NewyearTreeController? = null

    private val updateListener = object : EventListener<Any> {
        override fun onEvent(event: Any) {
            updateAttached()
        }
    }

    init {
        setDistance(distance)
    }

    override fun doAttach() {
        super.doAttach()
        // Subscribed after super.doAttach and removed before super.doDetach, so the two orders
        // mirror each other.
        context.seasonalDecor.garlandsVisibleChanged.add(updateListener)
    }

    override fun doDetach() {
        context.seasonalDecor.garlandsVisibleChanged.remove(updateListener)
        super.doDetach()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.day) {
            updateAttached()
        }
    }

    override fun releaseSprite() {
        // Disposing removes the controller's context and stage listeners before the reference is
        // dropped.
        controller?.dispose()
        controller = null
    }

    override fun createSprite(spriteTree: SpriteTree): DisplayContainer {
        val container = spriteTree.findDob("NewyearTreeSymbol") as DisplayContainer

        val controller = NewyearTreeController(view, container)
        // The controller only gets these values here and through doPlay; later distance changes
        // are not passed on.
        controller.setDistance(distance)
        controller.setPlay(isPlay)
        this.controller = controller

        container.setScaleX(scale)
        container.setScaleY(scale)
        return container
    }

    override fun isReady(): Boolean {
        return context.seasonalDecor.isGarlandsVisible()
    }

    override fun onSpriteAttached() {
    }

    override fun doPlay(play: Boolean) {
        controller?.setPlay(play)
    }
}
