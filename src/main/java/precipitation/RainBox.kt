/*
 * Shows a rain sheet and plays a looping rain sound, both driven by the landscape context's
 * weather, light and wind. The sheet is created only when content first becomes visible, so every
 * context handler checks that it exists before using it. Weather changes go through
 * updateVisibility, which sets wind, density, sound and alpha. Light-only changes recompute just
 * the alpha. The sound clip is created on the first non-null intensity and is paused or resumed
 * from content play state and the current intensity.
 */
package precipitation

import app.common.Log2
import app.diagnostics.CrashReporter
import app.task.SoundClip
import app.task.SoundPool
import color.ColorPicker
import observable.LandscapeContext
import observable.LandscapeContextDelta
import renderers.DrawableFactory
import rs.lib.mp.event.DeltaEvent
import yo.lib.mp.gl.landscape.core.ContentBox
import yo.lib.mp.model.weather.PrecipitationStyles
import kotlin.math.max
import kotlin.math.min

class RainBox(context: LandscapeContext): ContentBox(context) {

	lateinit var sheet: SheetBase
	private var sound: SoundClip? = null
	private var intensity: String? = null
	private val curve = IntensityCurve()

	init {
		name = "rainBox"
	}

	/**
	 * Alpha is the air color's brightness mapped through the intensity curve, multiplied by the
	 * style alpha for the current rain intensity. An intensity missing from the style table is
	 * reported, and the regular style is used instead.
	 */
	private fun updateAlpha() {
		val e = ColorPicker.brightness(getLandscapeContext().airColor)
		val position = curve.interpolate(e) as Float
		val pw = getLandscapeContext().weather
		val intensity = pw.sky.precipitation.intensity
		if (intensity == null) {
			Log2.log("RainBox, intensity = null, skipped")
			return
		}
		var rainConfig = PrecipitationStyles.RAIN[intensity]
		if (rainConfig == null) {
			CrashReporter.shared.setStringKey("intensity", intensity)
			CrashReporter.shared.recordException(IllegalStateException("Unexpected rain intensity"))
			rainConfig = PrecipitationStyles.RAIN["regular"] ?: throw IllegalStateException("Required value was null.".toString())
		}
		var alpha = position * rainConfig.alpha
		sheet.setAlpha(alpha)
	}

	private fun updateVisibility() {
		val precipitation = getLandscapeContext().weather.sky.precipitation
		val visible = precipitation.isRain || precipitation.isSnowAndRain
		sheet.isVisible = visible
		if (!visible) {
			updateSound(null)
			return
		}
		val intensity = precipitation.intensity
		val density = precipitation.resolveDensity()
		var windSpeed = getLandscapeContext().windSpeed
		// An unknown wind speed falls back to 5, the same value a newly created sheet starts with.
		if (windSpeed.isNaN()) {
			Log2.log("RainBox.findRainAngle(), wind speed is unknown.")
			windSpeed = 5f
		}
		sheet.windSpeed = windSpeed

		sheet.density = density
		updateSound(intensity)
		updateAlpha()
	}

	/**
	 * Returns early when the intensity has not changed, so the clip's volume and start are only
	 * touched on a real change. Example: with a manager volume of 1, light gives 1*0.5*0.3 = 0.15,
	 * regular gives 0.3, and any other intensity keeps 0.5, clamped to 0..1.
	 */
	private fun updateSound(intensity: String?) {
		if (this.intensity == intensity) {
				return
		}
		this.intensity = intensity
		if (this.intensity == null) {
			syncSoundPlay()
			return
		}
		var sound = sound
		if (sound == null) {
			val s = SoundPool.createOneShot(context.soundManager, "yolib/rain_universal1.ogg")
			s.setLabel("rain@" + stage?.name)
			sound = s
			this.sound = sound
		}
		var volume = context.soundManager.getVolume() * 0.5f
		if ("light" == intensity) {
			volume *= 0.3f
		}
		if ("regular" == intensity) {
			volume *= 0.6f
		}

		volume = min(1f, max(0f, volume))
		sound.setVolume(volume)
		sound.setRepeatCount(-1)
		sound.setPaused(!isContentPlay())
		sound.start()
		syncSoundPlay()
	}

	private fun syncSoundPlay() {
		val v = isContentPlay() && intensity != null
		val sound = sound
		if (sound != null) {
			sound.setPaused(!v)
		}
	}

	override fun doContextChange(e: DeltaEvent) {
		val delta = e.delta as LandscapeContextDelta
		// Context changes can arrive before content was ever visible; with no sheet there is
		// nothing to update.
		if (!::sheet.isInitialized) {
			return
		}
		if (delta.all || delta.weather) {
			updateVisibility()
		}
		if (delta.light && sheet.isVisible) {
			updateAlpha()
		}
	}

	override fun doContentPlay(play: Boolean) {
		sheet.isPlay = play
		syncSoundPlay()
	}

	override fun doContentVisible(visible: Boolean) {
		if (!visible) {
			if (::sheet.isInitialized) {
				sheet.isEnabled = false
			}
			return
		}
		// The new sheet starts hidden, and updateVisibility below decides from the weather whether
		// it is shown.
		if (!::sheet.isInitialized) {
			sheet = DrawableFactory.createFramedDrawable(context.stage.landscapeTextures.rainTextureTask.requiredTexture)
			addChild(sheet)

			sheet.isVisible = false
			sheet.isEnabled = isContentVisible()
			sheet.windSpeed = 5F
			sheet.isPlay = isContentPlay()
		}
		updateVisibility()
		sheet.isEnabled = true
	}

	override fun doDispose() {
		sound?.setPaused(true)
		if (::sheet.isInitialized && !sheet.isDisposed()) {
			sheet.dispose()
		}
		super.doDispose()
	}

	/**
	 * Requires the sheet to exist. The box size becomes the sheet's diagonal through setSize, and
	 * the sheet is centred in the box.
	 */
	override fun doLayout() {
		sheet.setSize(width.toInt(), height.toInt())
		sheet.x = width / 2f
		sheet.y = height / 2f
	}

	companion object {
		private val volume: Float = 0.25f
	}
}
