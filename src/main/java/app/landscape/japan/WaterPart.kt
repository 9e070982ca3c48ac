/*
 * Configures the pond's water surface on top of the base WaterPart. buildSheets creates a wave
 * sheet, plus an optional reflection sheet, over fixed bounds scaled by vectorScale. updateSheet
 * and updateWaves then retune frequency and wind factor from the context's wind speed. Frozen
 * water gets wave height 0, and doAttach links a sibling reflection_mc when one is present.
 */
package app.landscape.japan

import app.reflection.*
import app.reflection.WaveSheet
import app.util.FloatMath
import app.landscape.stage.LandscapeStage
import math.interpolation.LinearInterpolator2
import math.interpolation.SamplePoint
import rs.lib.mp.pixi.Rect2
import kotlin.math.abs

class WaterPart : yo.lib.mp.gl.landscape.parts.WaterPart("water_mc/waterPart_mc", null) {
    /**
     * Maps absolute wind speed to wave height, linearly between samples. For example, speed 5
     * gives 0.003, which getWaveHeight scales to 0.00045.
     */
    private val heightCurve = LinearInterpolator2(
        arrayOf(
            SamplePoint(0f, 0.002f),
            SamplePoint(10f, 0.004f),
            SamplePoint(15f, 0.001f)
        )
    )

    /**
     * Maps wind speed 0..20 onto 0.4..0.7, so a speed of 10 gives 0.55.
     */
    private fun getWindFactor(): Float {
        return FloatMath.mapRange(context.windSpeed, 0f, 20f, 0.4f, 0.7f)
    }

    private fun getWaveHeight(): Float {
        val speed = context.windSpeed
        if (isFrozen()) {
            return 0f
        }

        // Because of abs, -10 and 10 both give 0.004 × 0.15 = 0.0006.
        return heightCurve.interpolate(abs(speed)) as Float * 0.15f
    }

    override fun buildSheets() {
        val vectorScale = vectorScale
        // Bounds are stored unscaled. At vectorScale 2 they become x 660, y 0, 1380 wide and 150
        // high.
        val scaledBounds = Rect2(
            bounds.x * vectorScale,
            bounds.y * vectorScale,
            bounds.width * vectorScale,
            bounds.height * vectorScale
        )
        val d = getWaves()
        d.setBounds2(scaledBounds)
        setDistances(400f, 1500f)
        val waterTexture = LandscapeStage.instance.getLandscapeTextures().getWater().getTexture()
        val msheet = WaveSheet(waterTexture)
        getWaves().setSheet(msheet)
        msheet.setAmplitudeScale(5f * vectorScale)
        msheet.periodMs = 1800L
        msheet.waveShiftXDiameter = 120f
        msheet.margin = 120f
        msheet.amplitude = 210f * vectorScale
        msheet.setX(500f * vectorScale)
        msheet.setSourceHeight(700f * vectorScale)
        msheet.setBaseOffset(100f)
        msheet.sheetHeight = 420f
        // Built only when reflectionEnabled, from the configured main sheet, with a smaller source
        // height and shift diameter.
        if (reflectionEnabled) {
            val reflMSheet = createReflectionSheet(msheet)
            reflMSheet.setSourceHeight(40f * vectorScale)
            reflMSheet.setSheetHeight(420f)
            reflMSheet.waveShiftXDiameter = 20f
            val reflD = getWaves()
            reflD.setReflectionSheet(reflMSheet)
        }
    }

    override fun updateSheet(msheet: WaveSheet) {
        val waveHeight = getWaveHeight()
        // Here frequency is four times the wave height, whereas updateWaves passes the height
        // unchanged.
        msheet.frequency = waveHeight * 4f
        val windFactor = getWindFactor()
        msheet.windFactor = windFactor
    }

    override fun doAttach() {
        super.doAttach()
        // Throws if the base attach left no display object.
        val waterContainer = dob ?: throw IllegalStateException("Required value was null.")
        val reflectionObject = waterContainer.requireParent().getChildByNameOrNull("reflection_mc")
        // Reflection is wired up only when a sibling named reflection_mc exists.
        if (reflectionObject != null) {
            getWaves().setReflectionObject(reflectionObject)
            setReflectionDistance(400f)
        }
    }

    override fun updateWaves() {
        val msheet = getWaves().getSheet() ?: throw IllegalStateException("Required value was null.")
        val waveHeight = getWaveHeight()
        msheet.setFrequency(waveHeight)
        val windFactor = getWindFactor()
        msheet.setWindFactor(windFactor)
    }

    init {
        setReflectionType(ReflectionType.WATER)
    }

    companion object {
        private val bounds = Rect2(330f, 0f, 690f, 75f)
    }
}
