/*
 * A four-value load status with checks for progress and error.
 */
package app.data.result

enum class LoadState2 {
    DEFAULT, PROGRESS, SUCCESS, ERROR;

    val isLoading: Boolean
        get() = this == PROGRESS

    val isError: Boolean
        get() = this == ERROR

    companion object StatusKindFactory {
        /**
         * Linear search over values; an ordinal outside 0 to 3 throws.
         */
        fun fromOrdinal(ordinal: Int): LoadState2 {
            for (kind in values()) {
                if (kind.ordinal == ordinal) return kind
            }
            throw IllegalArgumentException("Unknown value " + ordinal)
        }
    }
}
