package app.data.result

open class ProgressState(
    var value: Boolean
) {
    var label: CharSequence? = null
    var enabled: Boolean
    var level = 0
    var hidden: Boolean

    init {
        enabled = true
        hidden = false
    }

    constructor(value: Boolean, label: String?) : this(value) {
        this.label = label
    }

    /**
     * Chains through the label constructor, so label is set before level.
     */
    constructor(value: Boolean, level: Int, label: String?) : this(value, label) {
        this.level = level
    }

    constructor(value: Boolean, label: String?, hidden: Boolean) : this(value, label) {
        this.hidden = hidden
    }

    companion object BooleanOptionFactory {
        /**
         * Shared instances: mutating one returned by of() changes it for every caller.
         */
        val ENABLED = ProgressState(true)
        val DISABLED = ProgressState(false)

        fun of(enabled: Boolean): ProgressState {
            return if (enabled) ENABLED else DISABLED
        }
    }
}
