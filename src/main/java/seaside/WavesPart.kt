/*
 * Drives the sea's wave animation and its looping surf sound. createSheets scales the wave area by
 * vectorScale and sets up the main wave sheet from the landscape textures, plus a moon-reflection
 * sheet when there is a moon. The update methods set wave scale from wind speed. updateSoundLoop,
 * called on attach, on play changes and on each moon-sheet update, pauses the loop when the part
 * is not playing or the temperature is at or below -2.
 */
package seaside

import app.reflection.WaveSheet
import rs.lib.mp.pixi.Rect2
import app.common.FloatRange
import app.reflection.*
import app.task.SoundClip
import app.task.SoundManager
import app.task.SoundPool
import app.landscape.stage.LandscapeStage
import app.util.FloatMath
import yo.lib.mp.gl.landscape.parts.WaterPart
import kotlin.math.pow

class WavesPart() : WaterPart("waterPart_mc", "beacon_mc") {
	companion object {
		private val waveBounds = Rect2(72f, 10f, 890f, 79f)
	}

  private lateinit var soundLoop: SoundClip

	override fun createSheets() {
		val vectorScale = this.vectorScale
		val bounds = waveBounds
		// waveBounds is given in unscaled units, so each edge is multiplied by vectorScale before
		// use.
		val bounds2 = Rect2(bounds.left * vectorScale, bounds.top * vectorScale, bounds.width * vectorScale, bounds.height * vectorScale)
		getWaveContainer().setBounds2(bounds2)
		distanceRange = FloatRange(400f, 1500f)
		val textures = LandscapeStage.accessor.getInstance().landscapeTextures
		val lst = textures.getWaterTextures().getWaveTexture()
		val msheet = WaveSheet(lst)
		msheet.name = "sea wave sheet"
		getWaveContainer().setSheet(msheet)
		msheet.setAmplitudeScale(6f * vectorScale)
		msheet.periodMs = 2000
		msheet.waveShiftXDiameter = 20f
		msheet.margin = 200f
		msheet.amplitude = 300f * vectorScale
		msheet.setX(500f * vectorScale)
		msheet.setSourceHeight(400f * vectorScale)
		msheet.setBaseOffset(400f)
		msheet.sheetHeight = 1700f

		if(hasMoon) {
			val msheet2 = createMoonSheet(msheet)
			msheet2.name = "sea Moon wave sheet"
			msheet2.setSourceHeight(20f * vectorScale)
			msheet2.setSheetHeight(1700f)
			getWaveContainer().setMoonSheet(msheet2)
		}
	}

	override fun updateSheet(msheet: WaveSheet) {
		val skyContext = context.windSpeed
		// Squaring the wind speed makes the scale grow faster at high wind; for example, wind 10
		// gives 100 on the 0..400 input, which maps to 0.4 + 0.3*0.25 = 0.475.
		val scale = FloatMath.mapRange(skyContext * skyContext, 0f, 20f.pow(2), 0.4f, 0.7f)
		msheet.frequency = 0.0005f
		msheet.setScale(scale)
	}

	override fun doAttach() {
		super.doAttach()
		// The loop is started and then paused if needed, so later updateSoundLoop calls only have
		// to toggle the pause state.
		soundLoop.start()
		soundLoop.setPaused(!isPlay)
		updateSoundLoop()
	}

	override fun doInit() {
		super.doInit()

		val manager = soundManager
		// soundLoop is lateinit and set here, so doInit must run before doAttach, doPlay and the
		// update methods use it.
		soundLoop = SoundPool.createLoop(manager, "yolib/waves_loop_1.ogg")
		soundLoop.setVolume(SoundManager.scaleLazy * 0.05f)
	}

	override fun doPlay(value: Boolean) {
		super.doPlay(value)
		updateSoundLoop()
	}

	override fun updateMoonSheet() {
		val sheet = getWaveContainer().getMoonSheet() ?: return
		val skyContext = context.windSpeed
		// This works the same way as updateSheet but over 0.5..1; wind 10 gives 0.625.
		val scale = FloatMath.mapRange(skyContext * skyContext, 0f, 20f.pow(2), 0.5f, 1f)
		sheet.setFrequency(0.00004f)
		sheet.setScale(scale)
		updateSoundLoop()
	}

	override fun doDispose() {
		soundLoop.onRelease()
	}

	private fun updateSoundLoop() {
		val sample = context.weather.temperature.value
		// A missing (NaN) temperature counts as warm, so the surf still plays when no reading is
		// available.
		val snowy = (sample.isNaN() || sample > -2)
		val play = isPlay && snowy

		soundLoop.setPaused(!play)
	}
}
