/*
 * Picks a unit for a count and formats it. fromValue checks the constants in declaration order and
 * returns the first one whose divisor the value reaches, so larger units win. Each scale's format
 * then gives the value's text in that unit.
 */
package app.common

enum class CompactNumberScale(private var divisor: Long, formatStr: String?) {
        MLRDS(1000000000L, null),
        MILLIONS(1000000L, "#.##M"),
        THOUSANDS(1000L, "#.#k"),
        /**
         * A divisor of 0 matches any non-negative value; negative values match no constant and get
         * SMALL from the fallback.
         */
        SMALL(0L, null);

        private val formatter: java.text.DecimalFormat? = formatStr?.let {
            val fmt = java.text.DecimalFormat(it)
            // FLOOR truncates instead of rounding, so 1999 gives "1.9k" and 1,239,999 gives
            // "1.23M".
            fmt.roundingMode = java.math.RoundingMode.FLOOR
            fmt
        }

        fun getDivisor(): Long {
            return divisor
        }

        // Format number using this scale
        fun format(value: Long): String {
            if (this == SMALL) {
                return String.format("%d", value)
            }

            if (this == MLRDS) {
                return String.format("∞")
            }

            // For 1500 under THOUSANDS, 1.5 is formatted with "#.#k" and gives "1.5k".
            val scaledValue = value.toDouble() / divisor
            return formatter?.format(scaledValue) ?: value.toString()
        }

        companion object {
            fun fromValue(value: Long): CompactNumberScale {
                for (scale in CompactNumberScale.entries) {
                    if (value >= scale.getDivisor()) {
                        return scale
                    }
                }
                return SMALL
            }
        }
    }
