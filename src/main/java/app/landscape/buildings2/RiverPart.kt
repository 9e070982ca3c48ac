/*
 * Configures the river as a WaterPart with water-type reflection, scaling a fixed bounds rectangle
 * and most wave-sheet settings by vectorScale. initWater sets the bounds, the frame size and a
 * WaveSheet built from the stage's water texture, then adds a reflection sheet when hasReflection
 * is set. configureSheet sizes a sheet by wind speed. updateSheet sets the main sheet's frequency
 * according to whether the reflection is visible.
 */
package app.landscape.buildings2

import app.landscape.stage.LandscapeStage
import app.util.FloatMath
import kotlin.math.pow
import app.reflection.ReflectionType
import app.reflection.*
import app.reflection.WaveSheet
import math.interpolation.LinearInterpolator2
import math.interpolation.SamplePoint
import rs.lib.mp.pixi.Rect2
import yo.lib.mp.gl.landscape.parts.WaterPart

class RiverPart : WaterPart("river/waterPart_mc", null) {
    private val sizeCurve = LinearInterpolator2(arrayOf(
        SamplePoint(0f, 0.002f),
        SamplePoint(8f, 0.008f),
        SamplePoint(15f, 0.001f)))

    init {
        setReflectionMode(ReflectionType.WATER)
    }

    override fun initWater() {
        val vectorScale = vectorScale
        // Shadows the companion bounds: the stored rect is in vector units and this copy is in
        // view units, so a width of 415 at vectorScale 2 becomes 830.
        val bounds = Rect2(bounds.left * vectorScale,
            bounds.top * vectorScale,
            bounds.width * vectorScale,
            bounds.height * vectorScale)

        water.setBounds2(bounds)
        setFrameSize(1000f, 2000f)

        val textureSet = LandscapeStage.accessor.getStage().getLandscapeTextures().getTextureSet()
        val texture = textureSet.getWaterTexture()

        val sheet = WaveSheet(texture)
        water.sheet = sheet
        sheet.setAmplitudeScale(1.5f * vectorScale)
        sheet.periodMs = 800L
        sheet.waveShiftXDiameter = 120f
        sheet.margin = 120f
        sheet.amplitude = 140f * vectorScale
        sheet.setX(230f * vectorScale)
        sheet.setSourceHeight(150f * vectorScale)
        sheet.setBaseOffset(100f)
        sheet.sheetHeight = 420f

        if (hasReflection) {
            val reflection = addReflection(sheet)
            reflection.setSourceHeight(vectorScale * 20f)
            reflection.setSheetHeight(420f)
            reflection.waveShiftXDiameter = 20f
            // The reflection is registered as an extra sheet on the same water object.
            water.addSheet(reflection)
        }
    }

    override fun configureSheet(msheet: WaveSheet) {
        val time = context.windSpeed
        // Squared wind speed is mapped from 0..400 onto 0.4..0.7. For example, a wind speed of 10
        // gives 100, which maps to 0.475.
        val s = FloatMath.mapRange(time * time, 0f, 20f.pow(2).toFloat(), 0.4f, 0.7f)
        msheet.frequency = 0.003f
        msheet.setScale(s)
    }

    override fun updateSheet() {
        // The frequency is 0 while the reflection shows and a small nonzero value otherwise.
        val scale = if (isReflectionVisible) 0f else 0.0025000002f
        // checkNotNull throws IllegalStateException if initWater has not set a sheet yet.
        val sheet = checkNotNull(water.sheet)
        sheet.frequency = scale
        sheet.scale = 0.5f
    }

    companion object {
        private val bounds = Rect2(0f, -2f, 415f, 65f)
    }
}
