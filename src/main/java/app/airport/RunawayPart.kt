package app.airport

import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The runway of the airport: the planes that [model] flies from it and to it, and the cars that
 * drive along it.
 */
class RunawayPart : LandscapePart("runaway_mc") {
    val model = RunawayModel()

    init {
        add(model.planesPart)
        add(CarsPart("cars_mc", null))
    }

    override fun doAfterAttach() {
        // The planes part is attached by now, so the first plane can build its actor.
        model.start()
    }

    override fun doDetach() {
        model.stop()
    }

    override fun doPlay(play: Boolean) {
        model.setPlay(play)
    }
}
