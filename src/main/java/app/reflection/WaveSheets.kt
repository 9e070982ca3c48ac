package app.reflection

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rect2

// The water parts' names for a reflection container's sheets and a wave sheet's settings: the wave
// sheet is the container's top sheet, the reflection (the sun's or moon's glint) its bottom sheet.

fun ReflectionContainer.setBounds2(bounds: Rect2) = setBounds(bounds.left, bounds.top, bounds.width, bounds.height)

fun ReflectionContainer.getSheet(): WaveSheet? = getTopSheet()

fun ReflectionContainer.setSheet(sheet: WaveSheet?) = setTopSheet(sheet)

var ReflectionContainer.sheet: WaveSheet?
    @JvmName("sheetValue") get() = getTopSheet()
    @JvmName("setSheetValue") set(value) = setTopSheet(value)

fun ReflectionContainer.setReflectionSheet(sheet: WaveSheet?) = setBottomSheet(sheet)

fun ReflectionContainer.addSheet(sheet: WaveSheet?) = setBottomSheet(sheet)

fun ReflectionContainer.setMoonSheet(sheet: WaveSheet?) = setBottomSheet(sheet)

fun ReflectionContainer.getMoonSheet(): WaveSheet? = getBottomSheet()

/** Moves [dob] (the art the water mirrors) into the reflection layer, where it stays in place. */
fun ReflectionContainer.setTopReflection(dob: DisplayObject) = addToReflection(dob)

fun ReflectionContainer.setReflectionObject(dob: DisplayObject) = addToReflection(dob)

var WaveSheet.amplitudeScale: Float
    get() = getAmplitudeScale()
    set(value) = setAmplitudeScale(value)

var WaveSheet.baseOffset: Float
    get() = getBaseOffset()
    set(value) = setBaseOffset(value)

var WaveSheet.sourceHeight: Float
    get() = getSourceHeight()
    set(value) = setSourceHeight(value)

/** The size of the waves (setScale); the parts set it from the wind. */
var WaveSheet.scale: Float
    get() = getWaveScale()
    set(value) = setScale(value)

var WaveSheet.windFactor: Float
    get() = getWaveScale()
    @JvmName("setWindFactorValue") set(value) = setScale(value)

fun WaveSheet.setWindFactor(value: Float) = setScale(value)

fun WaveSheet.setFrequency(value: Float) {
    frequency = value
}

fun WaveSheet.setSheetHeight(value: Float) {
    sheetHeight = value
}
