/*
 * Shows a flock of birds crossing the view by day when the weather allows. Attaching and every
 * full or light context change run update. update picks a flock size from a random base, then
 * applies temperature, wind and precipitation limits. A night or a count of zero removes the bird;
 * otherwise setBirdActive spawns one through spawnBird, which places it above baseY (or the
 * horizon), sizes it by vectorScale and sets its speed from baseDistance. Detaching disposes the
 * bird.
 */
package yo.lib.mp.gl.landscape.parts

import geometry.Bird
import observable.LandscapeContextDelta
import random.RandomSource
import app.landscape.stage.LandscapeStage
import yo.lib.mp.gl.landscape.core.LandscapePart
import kotlin.math.min

class BirdPart(distance: Float, name: String, type: String?) : LandscapePart(name, type) {
    /**
     * Height of the flight line above the base line, in vector units; spawnBird multiplies it by
     * vectorScale.
     */
    var vectorHeight = 0f
        @JvmName("assignVectorHeight") set
    private var windStrength = 0f
    private var bird: Bird? = null
    private var birdCount = 0
    /**
     * Fixed at construction; it sets both the flight speed and the colour transform's distance.
     */
    private val baseDistance: Float
    var birdName: String

    /**
     * The line the birds fly above, in the container; NaN for the view's horizon.
     */
    var baseY = Float.NaN

    var species: String
        get() = birdName
        set(value) {
            birdName = value
        }

    init {
        baseDistance = distance
        birdName = "crow"
        parallaxDistance = distance
    }

    private fun spawnBird() {
        val obj = this.container
        val view = this.view
        // A NaN baseY falls back to the view's horizon.
        val horizonY = if (baseY.isNaN()) view.horizonY.toFloat() else baseY
        val horizonX = view.width
        val scale = this.vectorScale
        val h = this.vectorHeight * scale
        // Example: horizonY 500, vectorHeight 100, scale 1 and windStrength 10 give y = 500 - 100
        // + 10 = 410.
        var y = horizonY - h
        y += this.windStrength * scale
        val it = checkNotNull(LandscapeStage.get().landscapeTextures.birdTextures.atlas)
        val bird = Bird(it.requireTextures("SimpleBird"), this.soundManager)
        bird.setSpecies(this.birdName)
        bird.sizeX = 20 * scale
        bird.sizeY = bird.sizeX
        bird.setCount(birdCount)
        // Farther parts fly slower on screen: with scale 1, a distance of 400 gives 200 / 400 =
        // 0.5.
        bird.xSpeed = 200f * scale / this.baseDistance
        bird.setX(0f)
        bird.setY(y)
        bird.setFlightArea(horizonX, h)
        bird.start()

        obj.addChild(bird)
        // Set after adding so the new bird follows the part's current play state.
        bird.setPlay(this.isPlay)
        this.bird = bird
        this.updateBird()
    }

    /**
     * The base is 4 plus up to 4 more, floored; a draw of 0.6 gives 6.4, which becomes 6. A second
     * draw below 0.02 forces 12.
     */
    private fun calculateBirdCount(): Int {
        val base = 4
        val k = RandomSource.Default
        var n = base + k.nextFloat() * base
        var result = Math.floor(n.toDouble()).toInt()
        if (k.nextFloat() < 0.02) {
            result = 12
        }
        val ws = this.context.momentModel.weather
        // Without weather data the random count stands.
        if (!ws.have) {
            return result
        }
        val degrees = ws.temperature.value
        // An unknown (NaN) temperature skips the range check; outside -6..30 degrees no birds fly.
        if (!java.lang.Float.isNaN(degrees)) {
            var t = -6f
            var inRange = false
            if (degrees >= t && degrees <= 30.0f) inRange = true
            if (!inRange) {
                return 0
            }
        }


        val windSpeed = ws.wind.speed.value
        // Wind above 15 stops the birds; wind above 10 sets exactly 5, even replacing a forced 12.
        if (windSpeed > 10f) {
            if (windSpeed > 15f) {
                return 0
            }
            result = 5
        }
        val pr = ws.sky.precipitation
        // Light precipitation caps the flock at 5 but never raises it.
        if (pr.have() && pr.intensity == "light") {
            result = min(result, 5)
        }
        return result
    }


    private fun updateBird() {
        val bird = checkNotNull(this.bird)
        this.context.computeColorTransform(bird.colorTransform, this.baseDistance)
        bird.ctvUpdated()
    }

    private fun setBirdActive(value: Boolean) {
        // Parsed as (bird != null) == value, so the method returns when the bird already matches
        // the requested state and repeated calls neither respawn nor double-dispose.
        if (this.bird != null == value) {
            return
        }
        if (!value) {
            this.bird?.dispose()
            this.bird = null
            return
        }
        this.spawnBird()
    }

    /**
     * A bird that already existed is not respawned, so it only gets its colour and count refreshed
     * here.
     */
    private fun update() {
        var value = !this.context.isNight
        this.birdCount = 0
        if (value) {
            this.birdCount = this.calculateBirdCount()
        }
        if (this.birdCount == 0) {
            value = false
        }
        this.setBirdActive(value)
        if (!value) return
        val bird = this.bird ?: return
        this.updateBird()
        bird.setCount(this.birdCount)
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // Other deltas, such as weather-only ones, leave the flock as it is.
        if (!delta.all && !delta.light) return
        this.update()
    }

    fun setWindStrength(value: Float) {
        this.windStrength = value
    }

    override fun doAttach() {
        this.update()
    }

    override fun doDetach() {
        this.setBirdActive(false)
    }


    protected override fun doPlay(playing: Boolean) {
        // Reads isPlay, not the argument.
        bird?.setPlay(this.isPlay)
    }


    fun setVectorHeight(value: Float) {
        this.vectorHeight = value
    }

    companion object
}
