/*
 * Builds a pond water surface whose wave sheets follow the wind. buildSheets sizes and tunes the
 * main WaveSheet, plus a reflection sheet when hasReflection is set. doAttach links an optional
 * sibling named topReflection. updateSheet and updateSheetParams write the wind-derived
 * waveAmplitude and timeAlpha into a sheet's frequency and scale.
 */
package animals

import app.landscape.stage.LandscapeStage
import app.util.FloatMath
import app.common.FloatRange
import app.reflection.*
import app.reflection.WaterType
import app.reflection.WaveSheet
import math.interpolation.LinearInterpolator2
import math.interpolation.SamplePoint
import rs.lib.mp.pixi.Rect2
import yo.lib.mp.gl.landscape.parts.WaterPart

class PondWaterPart : WaterPart("pond_water/water_part", null) {
    /**
     * Maps wind speed to amplitude: 0.002 in calm air, a peak of 0.004 at 10, and below the calm
     * value at 15.
     */
    private val waveCurve = LinearInterpolator2(arrayOf(
            SamplePoint(0f, 0.002f),
            SamplePoint(10f, 0.004f),
            SamplePoint(15f, 0.001f)))

    init {
        setWaterType(WaterType.POND);
    }

    companion object {
        private val bounds = Rect2(0f, 0f, 330f, 40f)
    }

    private val timeAlpha: Float
        private get() {
            val mwd100 = context.windSpeed
            // Wind speed is passed to mapRange with the source range 0..20 and the target range
            // 0.4..0.7.
            return FloatMath.mapRange(mwd100, 0f, 20f, 0.4f, 0.7f)
        }

    private val waveAmplitude: Float
        private get() {
            val mwd100 = context.windSpeed
            // A frozen pond returns 0 before the curve is read, so it has no waves whatever the
            // wind.
            if (isFrozen()) {
                return 0f
            }
            val value = Math.abs(mwd100)
            // abs makes negative speeds use the same curve. For example, speed 10 hits the 0.004
            // sample, giving 0.004 * 0.03 = 0.00012.
            return (waveCurve.interpolate(value) as Float) * .03f
        }

    override fun buildSheets() {
        // This local copy shadows the companion's 330 by 40 rectangle and scales it by
        // vectorScale. With vectorScale 2 it becomes 660 by 80.
        val bounds = Rect2(
            bounds.left * vectorScale,
            bounds.top * vectorScale,
            bounds.width * vectorScale,
            bounds.height * vectorScale
        )
        getSheets().setBounds2(bounds)
        distanceRange = FloatRange(400f, 500f)
        val texture = LandscapeStage.instance.getTextureManager().getLandscapeAtlas().getWaveTexture()
        val sheet = WaveSheet(texture)
        getSheets().setSheet(sheet)
        sheet.amplitudeScale = 5f * vectorScale
        sheet.periodMs = 1800
        sheet.waveShiftXDiameter = 120f
        sheet.margin = 120f
        sheet.amplitude = 210f * vectorScale
        sheet.x = 165f * vectorScale
        sheet.sourceHeight = 330f * vectorScale
        sheet.baseOffset = 300f
        sheet.sheetHeight = 920f
        if (hasReflection) {
            val reflectionSheet: WaveSheet = createReflectionSheet(sheet)
            reflectionSheet.sourceHeight = 40f * vectorScale
            reflectionSheet.sheetHeight = 920f
            reflectionSheet.waveShiftXDiameter = 20f
            getSheets().setReflectionSheet(reflectionSheet)
        }
    }

    override fun updateSheet(msheet: WaveSheet) {
        // Here frequency gets 2.5 times the amplitude, while updateSheetParams assigns the
        // amplitude unscaled.
        msheet.frequency = waveAmplitude * 2.5f
        msheet.scale = timeAlpha
    }

    override fun doAttach() {
        super.doAttach()
        // Attaching without a display object throws. The lookup below searches its parent for a
        // child named topReflection.
        val dob = dob ?: throw IllegalStateException("Required value was null.")
        val pondReflection = dob.requireParent().getChildByNameOrNull("topReflection")
        if (pondReflection != null) {
            getSheets().setTopReflection(pondReflection)
            setFarDistance(500f)
        }
    }

    override fun updateSheetParams() {
        val sheet: WaveSheet = getSheets().getSheet() ?: throw IllegalStateException("Required value was null.")
        sheet.frequency = waveAmplitude
        sheet.scale = timeAlpha
    }
}
