/*
 * Drives a wind sock movie clip from a wind speed. The constructor swaps the clip into the
 * container and sets up a looping player and a WindGenerator whose onChange events call
 * reflectWind. setWindSpeed retunes the generator. The sock's tilt follows the generator's current
 * speed, while the animation rate follows the target speed.
 */
package yo.lib.gl.effects.windSock

import app.common.DebugFlags
import app.common.Log2
import app.util.FloatMath
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.MovieClipPlayer
import wind.WindGenerator

class WindSock(container: DisplayContainer, private val sockMc: MovieClip) {
    private var windSpeed: Float = 0.0f
    private val onWindGeneratorChange = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            reflectWind()
        }
    }
    private val windGenerator = WindGenerator()
    private val player: MovieClipPlayer

    init {
        windGenerator.setMaxSpeed(25.0f)
        windGenerator.onChange.add(onWindGeneratorChange)
        // A child named sock_mc is replaced by sockMc at the same index, which keeps its draw
        // order, and sockMc takes over the name.
        val wrapAsContainer = container.getChildByNameOrNull("sock_mc")
        if (wrapAsContainer != null) {
            val index = container.children.indexOf(wrapAsContainer)
            container.removeChild(wrapAsContainer)
            container.addChildAt(this.sockMc, index)
            this.sockMc.name = "sock_mc"
        }
        this.sockMc.stop()
        this.player = MovieClipPlayer(this.sockMc)
        this.player.setLoop(true)
        this.player.setFps((20 / DebugFlags.scale).toInt())
        this.updateWindGenerator()
        this.reflectWind()
        this.validateSockPlay()
    }

    private fun updateWindGenerator() {
        // Negative speeds give the same gusts as positive ones: for 10 or -10 the gust factor is 2
        // and the gust range is 0.375 to 1.5.
        val baseForce = Math.abs(windSpeed)
        windGenerator.setTargetSpeed(windSpeed)
        windGenerator.setGustFactor(baseForce / 5)
        val gustAbs = Math.abs((5 + baseForce) / 10)
        windGenerator.setGustRange(WindGenerator.WindRange(gustAbs / 4, gustAbs))
    }

    private fun reflectWind() {
        val newSpeed = windGenerator.getCurrentSpeed()
        // Tilt grows with the square of the speed and caps at 90. Speed 5 gives 42.5, so rotation
        // is 47.5 degrees in radians. Speed 8 or more hangs the sock at 0, and a negative speed
        // mirrors past 90, so -5 gives 132.5 degrees.
        var angle = Math.min(90.0f, newSpeed * newSpeed * 1.7f)
        if (newSpeed < 0) {
            angle = -angle
        }
        this.sockMc.setRotation(((90.0f - angle) * Math.PI / 180.0).toFloat())
        val maxWind = 12.0f
        val fps = FloatMath.mapRange(Math.abs(windSpeed), 2.0f, maxWind, 0.0f, 100.0f).toInt()
        // A mapped rate of 0 leaves the previous frame rate in place.
        if (fps != 0) {
            this.player.setFps((fps / DebugFlags.scale).toInt())
        }
        this.validateSockPlay()
    }

    private fun validateSockPlay() {
        val value = this.windGenerator.isPlaying()
        this.player.setPlaying(value)
    }

    fun dispose() {
        this.windGenerator.onChange.remove(this.onWindGeneratorChange)
        this.windGenerator.dispose()
        this.player.dispose()
    }

    fun setPlay(value: Boolean) {
        this.windGenerator.setPlaying(value)
        this.validateSockPlay()
    }

    fun setWindSpeed(windSpeed: Float) {
        // NaN and unchanged speeds return before the generator is touched.
        if (windSpeed.isNaN()) {
            Log2.warn("Smoke.setWindSpeed(), windSpeed is Float.NaN")
            return
        }
        if (this.windSpeed == windSpeed) {
            return
        }
        this.windSpeed = windSpeed
        this.updateWindGenerator()
        this.reflectWind()
    }
}
