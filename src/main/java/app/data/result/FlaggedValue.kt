/*
 * Wraps a value with an integer id and two flags, cached and persistent, both false unless set.
 * Each factory method sets exactly one flag, while the public constructor sets both at once.
 */
package app.data.result

open class FlaggedValue<T> private constructor(val id: Int, val value: T) {
    var cached: Boolean = false
    var persistent: Boolean = false

    /**
     * The code argument is stored as id.
     */
    constructor(code: Int, value: T, cached: Boolean, persistent: Boolean): this(code, value) {
        this.cached = cached
        this.persistent = persistent
    }

    companion object FlaggedValueFactory {
        fun <T> persistent(code: Int, value: T): FlaggedValue<T> {
            val flaggedValue = FlaggedValue(code, value)
            flaggedValue.persistent = true
            return flaggedValue
        }

        fun <T> cached(code: Int, value: T): FlaggedValue<T> {
            val flaggedValue = FlaggedValue(code, value)
            flaggedValue.cached = true
            return flaggedValue
        }
    }
}
