/*
 * An actor bound to a landscape view that takes its play state and ticker from the view's context
 * while it is on stage. isPlay is the context's play flag unless play simulation is on. It is
 * recomputed when the context signals a play change and whenever isPlaySimulation is set.
 */
package yo.lib.mp.gl.landscape.actor

import observable.LandscapeContext
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.Dob
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.weather.MomentWeather

open class LandscapeActor(landscapeView: LandscapeView, displayObject: DisplayObject?) : Dob(displayObject) {

    @JvmField
    var landscapeView: LandscapeView

    /**
     * How far from the viewer the actor is, for its light and its depth among the landscape's
     * display objects.
     */
    @JvmField
    var distance = 0f
    private var isInsideStageAdded = false
    val context: LandscapeContext
        get() = landscapeView.context

    private val onStagePlayChange = object: EventListener<Event>{
        override fun onEvent(event: Event?) {
            // Ignores play changes that arrive after disposal.
            if (isDisposed()) return
            handleStagePlayChange()
        }
    }

    init {
        this.landscapeView = landscapeView
        // The projector is taken only when the view reports one; otherwise it is null.
        projector = if (this.landscapeView.hasProjector()) this.landscapeView.projector else null
    }


    override fun doStageAdded() {
        super.doStageAdded()
        // isPlay is synced before subscribing, so it is correct even if no play change ever fires.
        isPlay = context.isPlay
        context.playChange.add(onStagePlayChange)
        ticker = context.ticker
    }

    override fun doStageRemoved() {
        // Play stops and the subscription is dropped before super runs, which mirrors doStageAdded
        // in reverse order.
        isPlay = false
        context.playChange.remove(onStagePlayChange)
        ticker = null
        super.doStageRemoved()
    }

    override var isPlaySimulation: Boolean
        get() = super.isPlaySimulation
        set(value) {
            super.isPlaySimulation = value
            updatePlayState()
        }

    fun getLandscapeVectorScale(): Float = landscapeView.vectorScale

    private fun handleStagePlayChange() {
        updatePlayState()
    }

    private fun updatePlayState() {
        // If the context is playing and simulation is on, isPlay is false.
        isPlay = this.context.isPlay && !isPlaySimulation
    }

    open fun getWeather(): MomentWeather = landscapeView.context.weather

}
