/*
 * Randomly decorates a balloon's body: it decides whether sign_mc is shown and colors the cells of
 * body_mc, named p1_1 to p5_9, with one of several schemes. applyToContainer draws from
 * RandomSource to pick a scheme. Each scheme picks a palette and hands it either to
 * paintBodyPixels, which colors cells independently, or to paintPixels, which colors whole rows or
 * columns in sequence. Cells absent from body_mc are skipped.
 */
package app.balloon

import color.ColorPicker
import observable.LandscapeContext
import app.random.RandomUtil
import random.RandomSource
import rs.lib.mp.pixi.DisplayContainer
import kotlin.math.floor

class SignLighter internal constructor(
    private val landscapeContext: LandscapeContext
) {
    /**
     * Chances: the sign is shown 20% of the time, and the fixed or shifted scheme is used 20% of
     * the time (10% each). Otherwise a random palette is used, or, only when the sign is shown,
     * there is an even split between a random palette and a single random color. E.g. a hidden
     * sign gives maxIndex 1, so index is always 0.
     */
    fun applyToContainer(container: DisplayContainer) {
        val sign = container.getChildByName("sign_mc")
        val t = RandomSource
        val signIsBright = t.nextDouble() < 0.2
        sign.isVisible = signIsBright
        val choice = t.nextDouble()
        if (choice < 0.2) {
            if (t.nextDouble() < 0.5) {
                paintFixed(container)
            } else {
                paintShifted(container)
            }
            return
        }
        val maxIndex = if (signIsBright) 2.0f else 1.0f
        val index = floor((t.nextDouble() * maxIndex).toDouble()).toInt()
        when (index) {
            0 -> {
                paintRandomPalette(container)
            }

            1 -> {
                paintRandomPattern(container)
            }
        }
    }

    companion object {
        /**
         * Two-color palettes; several pair a color with ColorPicker.shade of itself at 0.2.
         */
        private val palettes = arrayOf<Any>(
            intArrayOf(16689730, 16777215),
            intArrayOf(6926924, ColorPicker.shade(6926924, 0.2f)),
            intArrayOf(1935829, ColorPicker.shade(1935829, 0.2f)),
            intArrayOf(14443881, ColorPicker.shade(14443881, 0.2f)),
            intArrayOf(1935829, 14443881),
            intArrayOf(14443881, 16777215)
        )
        private val pixelMask = arrayOf(
            intArrayOf(0, 0, 0, 1, 1, 0, 0, 0, 0),
            intArrayOf(0, 0, 0, 1, 1, 0, 0, 0, 0),
            intArrayOf(1, 1, 1, 1, 1, 1, 1, 1, 1),
            intArrayOf(0, 0, 0, 1, 1, 0, 0, 0, 0),
            intArrayOf(0, 0, 0, 1, 1, 0, 0, 0, 0)
        )
        /**
         * Single colors from which paintRandomPattern picks one.
         */
        private val palette = intArrayOf(1935829, 14443881, 6926924, 16777215, 9139621, 16689730)

        /**
         * Each cell gets its own random palette entry, so the result is a speckle with no row or
         * column order.
         */
        private fun paintBodyPixels(container: DisplayContainer, palette: IntArray) {
            val bodyClip = container.getChildByNameOrNull("body_mc") as DisplayContainer
            var row = 0
            while (row < 5) {
                var column = 0

                while (column < 9) {
                    val name = "p" + (row + 1) + "_" + (column + 1)
                    val cell = bodyClip.getChildByNameOrNull(name)
                    if (cell != null) {
                        val paletteIndex = floor(RandomSource.nextDouble() * palette.size).toInt()
                        cell.color = palette[paletteIndex]
                    }

                    column++
                }

                row++
            }
        }

        /**
         * Cell color is palette[(row or column + startSlot) % size]: spiralShift true colors by
         * row (horizontal bands) and false by column (vertical stripes). E.g. two colors,
         * startSlot 1 and column 4 give index 5 % 2 = 1.
         */
        private fun paintPixels(
            container: DisplayContainer,
            palette: IntArray,
            spiralShift: Boolean,
            startIndex: Boolean = false
        ) {
            // startSlot lies in 0 until palette.size and rotates which color the first row or
            // column gets.
            val startSlot = if (startIndex) {
                floor(RandomSource.nextDouble() * palette.size).toInt()
            } else 0

            val bodyClip = container.getChildByNameOrNull("body_mc") as DisplayContainer?
            var row = 0
            while (row < 5) {
                var column = 0

                while (column < 9) {
                    val name = "p" + (row + 1) + "_" + (column + 1)
                    // body_mc must exist, because !! throws otherwise.
                    val cell = bodyClip!!.getChildByNameOrNull(name)
                    if (cell != null) {
                        val angularStep = if (spiralShift) row else column
                        val sequenceIndex = angularStep + startSlot
                        val paletteIndex = sequenceIndex % palette.size
                        cell.color = palette[paletteIndex]
                    }

                    column++
                }

                row++
            }
        }

        private fun paintFixed(container: DisplayContainer) {
            val fixedPalette = intArrayOf(14443881, 16689730, 16181816, 6926924, 1935829, 9139621)
            this.paintBodyPixels(container, fixedPalette)
        }

        /**
         * Uses the same six colors as paintFixed, but laid out in bands with a random orientation
         * and start.
         */
        private fun paintShifted(container: DisplayContainer) {
            val t = RandomSource
            val randomizeOrder = t.nextDouble() < 0.5
            val shiftedPalette = intArrayOf(14443881, 16689730, 16181816, 6926924, 1935829, 9139621)
            this.paintPixels(container, shiftedPalette, randomizeOrder, true)
        }

        /**
         * A one-element palette gives every present cell the same chosen color; this local palette
         * shadows the companion field.
         */
        private fun paintRandomPattern(container: DisplayContainer) {
            val pattern = RandomUtil.randomElement(palette)
            val palette = intArrayOf(pattern)
            this.paintPixels(container, palette, false)
        }

        /**
         * Random two-color palette, random band orientation and random starting color.
         */
        private fun paintRandomPalette(container: DisplayContainer) {
            val t = RandomSource
            val spiralPattern = t.nextDouble() < 0.5

            val palette = RandomUtil.randomElement(palettes) as IntArray

            this.paintPixels(container, palette, spiralPattern, true)
        }
    }
}
