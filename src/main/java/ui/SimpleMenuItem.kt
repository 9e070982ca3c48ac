package ui

/**
 * A row of a plain list dialog: the label it shows (list adapters print toString) and the id the
 * click handler reads.
 */
class SimpleMenuItem(@JvmField val label: String, @JvmField val id: String) {
    override fun toString(): String = label
}
