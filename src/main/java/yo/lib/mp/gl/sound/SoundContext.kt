package yo.lib.mp.gl.sound

import app.sound.Ticker
import app.task.Sound
import app.task.SoundFactory
import app.task.SoundManager
import app.task.SoundPool
import observable.LandscapeContext
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

/**
 * What a landscape's ambient sounds share: the sound pool, a [ticker] for sounds that come after
 * a delay, the play state, and the moment's sun, temperature and liveliness, read from the
 * landscape context by [update].
 */
class SoundContext(
    @JvmField val soundManager: SoundManager,
    @JvmField val landscapeContext: LandscapeContext,
) {
    val pool: SoundPool by lazy { SoundFactory.createPool(soundManager) }

    var ticker: Ticker? = Ticker()
        set(value) {
            field?.dispose()
            field = value
            value?.setEnabled(isPlay)
        }

    var isPlay = false
        private set

    /**
     * The sun's elevation in degrees.
     */
    var sunElevation = Float.NaN
        private set

    /**
     * Air temperature in degrees Celsius, NaN when unknown.
     */
    var temperature = Float.NaN
        private set

    /**
     * How lively the outdoors sounds, from 0 (silent: night, rain, frost) to 8 (a warm dry day);
     * NaN when unknown.
     */
    var level = Float.NaN
        private set

    var isPrecipitation = false
        private set

    private val onFrame = EventListener<Event> { ticker?.tick() }

    init {
        // The delayed sounds are due by the landscape's frame clock.
        landscapeContext.ticker.onTick.add(onFrame)
    }

    private val sounds = ArrayList<Sound>()

    /**
     * A sound that plays while the context plays.
     */
    fun add(sound: Sound) {
        sounds.add(sound)
        sound.setPaused(!isPlay)
    }

    fun setPlay(value: Boolean) {
        if (isPlay == value) return
        isPlay = value
        for (sound in sounds) {
            sound.setPaused(!value)
        }
        pool.setActive(value)
        ticker?.setEnabled(value)
    }

    fun update() {
        sunElevation = landscapeContext.sunElevation
        val weather = landscapeContext.weather
        temperature = weather.temperature.value
        isPrecipitation = weather.sky.precipitation.isPrecipitation()
        level = when {
            sunElevation.isNaN() -> Float.NaN
            isPrecipitation || sunElevation < LandscapeContext.NIGHT_ELEVATION -> 0f
            else -> {
                var value = 8f * landscapeContext.daylight
                if (!temperature.isNaN()) {
                    if (temperature < 0f) value = 0f else if (temperature < 10f) value *= temperature / 10f
                }
                value
            }
        }
    }

    fun dispose() {
        landscapeContext.ticker.onTick.remove(onFrame)
        for (sound in sounds) {
            sound.stop()
        }
        sounds.clear()
        ticker?.dispose()
        pool.dispose()
    }

    companion object {
        /**
         * The app-wide volume of the landscapes' ambient sound, from 0 to 1.
         */
        @JvmStatic
        var volume = 1f
    }
}
