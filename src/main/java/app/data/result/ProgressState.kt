package app.data.result

open class ProgressState(
    @JvmField var visible: Boolean
) {
    // What the progress shows: visible, its text, and whether the user may cancel it; value, label
    // and hidden are the same under the names the view models use.
    @JvmField
    var text: CharSequence? = null

    @JvmField
    var cancelable = false

    var value: Boolean
        get() = visible
        set(v) {
            visible = v
        }

    var label: CharSequence?
        get() = text
        set(v) {
            text = v
        }
    var enabled: Boolean
    var level = 0
    var hidden: Boolean
        get() = cancelable
        set(v) {
            cancelable = v
        }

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

    companion object {
        /**
         * Shared instances: mutating one returned by of() changes it for every caller.
         */
        val ENABLED = ProgressState(true)
        val DISABLED = ProgressState(false)

        fun of(enabled: Boolean): ProgressState {
            return if (enabled) ENABLED else DISABLED
        }

        /**
         * A new state, shown or not, with no text.
         */
        fun fromVisible(visible: Boolean): ProgressState = ProgressState(visible)
    }
}
