/*
 * Animates a wind sock and tints the sock, pole, grass and pole light for day or night. doAttach
 * builds the sock clip, wraps it in a WindSock and runs update. Later context changes rerun update
 * for full, reset or wind deltas, and only the lighting for light deltas. The WindSock exists only
 * if the Sock clip was built, so every use checks isInitialized, while the lighting runs either
 * way.
 */
package app.landscape

import color.ColorTransformUtil
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.MovieClip
import yo.lib.gl.effects.windSock.WindSock
import observable.LandscapeContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

class WindSockPart : LandscapePart("windSock_mc") {

    private lateinit var windSock: WindSock
    private fun update() {
        val windSpeed = context.windSpeed
        if (::windSock.isInitialized) windSock.setWindSpeed(windSpeed)
        updateLight()
    }

    private fun updateLight() {
        // poleLight_mc is looked up with no null fallback, so it must exist; the other three
        // children may be missing.
        val poleLight = container.getChildByName("poleLight_mc")
        val poleDob = container.getChildByNameOrNull("pole_mc")
        val sockDob = container.getChildByNameOrNull("sock_mc")
        val grassDob = container.getChildByNameOrNull("grass_mc")
        val night = context.isNight
        poleLight.isVisible = night
        // Day transform at distance 100, shared by all three objects unless night replaces it for
        // the sock and the pole.
        var poleColorTransform = stage.bodyTransform
        context.fillColorTransform(poleColorTransform, 100f)
        // When lit, the sock and the pole get the lamp color mixed in; the grass never does
        var dobColorTransform = poleColorTransform
        if (night) {
            // At night a fixed color is combined with the context's light transform at distance
            // 100; the result tints the pole light and replaces the sock and pole transform.
            var poleLightTransform = stage.v
            ColorTransformUtil.setColor(poleLightTransform, 15663035)
            var lightTransform = stage.lightTransform
            context.fillColorTransform(lightTransform, 100f, "light")
            poleLightTransform = ColorTransformUtil.concat(poleLightTransform, lightTransform)
            DisplayUtils.setColorTransform(poleLight, poleLightTransform)
            dobColorTransform = poleLightTransform
        }
        DisplayUtils.setColorTransform(sockDob, dobColorTransform)
        DisplayUtils.setColorTransform(poleDob, dobColorTransform)
        if (grassDob != null) {
            DisplayUtils.setColorTransform(grassDob, poleColorTransform)
        }
    }

    override fun doAttach() {
        val sockDob = buildDobForKeyOrNull("Sock") as MovieClip?
        val vectorScale = vectorScale
        // Returns before any WindSock is created, so later calls skip the sock while the lighting
        // still updates on context changes.
        if (sockDob == null) return
        val offset = 0f * vectorScale
        sockDob.pivotX = offset
        // Pivot and position are given in vector units and scaled; with vectorScale 2 this gives
        // pivotY 12 and y -224.
        sockDob.pivotY = 6f * vectorScale
        sockDob.x = offset
        sockDob.y = -112f * vectorScale
        val windSock = WindSock(container, sockDob)
        this.windSock = windSock
        // Starts in the part's current play state; doPlay forwards later changes.
        windSock.setPlay(isPlay)
        update()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.reset || delta.wind) {
            update()
        } else if (delta.light) {
            updateLight()
        }
    }

    override fun doDetach() {
        if (::windSock.isInitialized) windSock.dispose()
    }

    override fun doPlay(play: Boolean) {
        if (::windSock.isInitialized) windSock.setPlay(play)
    }

    companion object
}
