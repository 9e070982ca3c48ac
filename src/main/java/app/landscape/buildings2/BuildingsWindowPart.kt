/*
 * Builds a layer of lit building windows from a flat bounds table and keeps their tint in step
 * with the landscape's moment, location and light. doAttach creates the lights with a capacity
 * taken from the table, fills and completes the window sheet, then runs update; doDetach removes
 * and disposes the same lights. Context changes either repeat the full update or only retint, and
 * play state is passed straight to the lights.
 */
package app.landscape.buildings2

import color.ColorTransformUtil
import kotlin.math.ceil
import observable.LandscapeContextDelta
import yo.lib.gl.effects.building.lights.BlFactory
import yo.lib.gl.effects.building.lights.BuildingLights
import yo.lib.gl.effects.building.lights.BuildingWindowSheet
import yo.lib.mp.gl.landscape.core.LandscapePart

class BuildingsWindowPart(name: String): LandscapePart(name) {
    private lateinit var lights: BuildingLights
    private lateinit var sheet: BuildingWindowSheet
    private val colorTransform = ColorTransformUtil.create()

    /**
     * Reads the table as groups of four values (x, y, width, height), skipping the first 21
     * groups, so with 100 entries it adds groups 21 to 24, four windows, matching the capacity
     * given in doAttach.
     */
    private fun addWindows() {
        val b = BoundsTable.bounds
        val indexCount = b.size / 4
        for (i in 21 until indexCount) {
            val j = i * 4
            val x = (b[j + 0] * vectorScale).toFloat()
            val y = (b[j + 1] * vectorScale).toFloat()
            val width = (b[j + 2] * vectorScale).toFloat()
            val height = (b[j + 3] * vectorScale).toFloat()
            val color = BlFactory.randomiseDistantWindowColor()
            // Sizes are rounded up so a window never ends up smaller than its scaled bounds.
            sheet.addWindow(color, x, y, ceil(width), ceil(height))
            sheet.currentRoomCount++
        }
    }


    private fun update() {
        lights.moment = context.moment
        lights.locationInfo = context.getLocation().info
        updateLight()
    }

    private fun updateLight() {
        val isWinter = context.day.seasonId == "winter"
        // The container's distance tint uses the snow layer in winter and the ground layer
        // otherwise, both at distance 1500.
        setDistanceColorTransform(container, 1500f, if (isWinter) "snow" else "ground")
        context.computeColorTransform(colorTransform, 1500f, "light")
        lights.updateAirColorTransform(colorTransform)
    }

    override fun doAttach() {
        lights = BuildingLights(BoundsTable.bounds.size/4 - 21)
        sheet = lights.windowSheet
        val container = container
        container.addChild(lights)
        addWindows()
        // The sheet is completed only after every window is added.
        sheet.complete()
        lights.setPlay(isPlay)

        update()
    }

    override fun doDetach() {
        val container = container
        container.removeChild(lights)
        lights.dispose()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all) {
            update()
            return
        }
        if (delta.light) {
            updateLight()
        }
    }

    override fun doPlay(play: Boolean) {
        lights.setPlay(play)
    }


    companion object {

    }

}
