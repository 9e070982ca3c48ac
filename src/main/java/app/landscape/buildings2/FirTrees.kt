/*
 * Animates three named fir containers with one Fir each, tinting them for light and snow and
 * swaying them with the valley's wind. doAttach builds the Fir list, applies colors, then
 * subscribes to windModel.onChange. doDetach unsubscribes and disposes each Fir. The three color
 * transforms are reused buffers that updateLight refills on a full, light or season context
 * change. The part must sit in a ValleyLandscape, since attach, detach and wind updates all cast
 * landscape to it.
 */
package app.landscape.buildings2

import color.ColorTransformUtil
import observable.LandscapeContext
import observable.LandscapeContextDelta
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import yo.lib.gl.effects.fir.Fir
import yo.lib.mp.gl.landscape.core.LandscapePart

class FirTrees : LandscapePart("firs") {
    /**
     * Created in doAttach, so doPlay, updateLight and updateWindSpeed rely on attach having run
     * first.
     */
    private lateinit var firs: ArrayList<Fir>
    private var baseColors = ColorTransformUtil.create()
    private var lightColors = ColorTransformUtil.create()
    private var snowColors = ColorTransformUtil.create()

    /**
     * Kept in a field so doDetach removes the same listener instance that doAttach added.
     */
    private val windListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            updateWindSpeed()
        }
    }

    override fun doAttach() {
        firs = ArrayList<Fir>()
        // Snow state is read once at attach; a later season change reaches the firs only through
        // updateLight, not by rebuilding them.
        val isWinter = context.day.seasonId == "winter"
        for(name in treeNames) {
            // Each name in treeNames must exist as a DisplayContainer child, otherwise the
            // cast throws.
            val treeContainer = container.getChildByName(name) as DisplayContainer
            val fir = Fir(treeContainer, context.ticker, isWinter, context.seasonalDecor)
            firs.add(fir)
            // Each new Fir starts in the part's current play state, so it matches before any
            // doPlay call.
            fir.isPlay = isPlay
        }
        // Light is applied after all firs exist, since updateLight walks the firs list.
        updateLight()

        val valley = landscape as ValleyLandscape
        val windModel = valley.windModel
        windModel.onChange.addListener(windListener)
        // Pushes the current speed now instead of waiting for the next onChange event.
        updateWindSpeed()
    }

    override fun doDetach() {
        val valley = landscape as ValleyLandscape
        val windModel = valley.windModel
        windModel.onChange.removeListener(windListener)
        for(fir in firs) {
            fir.dispose()
        }
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // Other context changes leave the colors untouched.
        if (delta.all || delta.light || delta.season) updateLight()
    }

    override fun doPlay(play: Boolean) {
        for(fir in firs) {
            fir.isPlay = play
        }
    }

    private fun updateLight() {

        // All three transforms are refilled with the same 50f argument and differ only in the key
        // passed: none, "light" or "snow".
        LandscapeContext.applyTransform(context, baseColors, 50f)
        LandscapeContext.applyTransform(context, lightColors, 50f, "light")
        LandscapeContext.applyTransform(context, snowColors, 50f, "snow")

       val isDay = !context.isNight
        for(i in 0 until firs.size) {
            firs[i].updateLight(baseColors, snowColors, lightColors, isDay)
        }
    }

    private fun updateWindSpeed() {
        val valley = landscape as ValleyLandscape
        val windModel = valley.windModel
        for(i in 0 until firs.size) {
            firs[i].setWindSpeedMs(windModel.speed)
        }
    }

    companion object{
        private val treeNames = arrayOf("treeSmall", "treeMedium", "treeBig")
    }
}
