/*
 * Holds an optional tag and flags; only expanded can change later.
 */
package app.core

class FlagsConfig (
    val tag: String? = null,
    val enabled: Boolean = false,
    private val cancelable: Boolean = false,
    var expanded: Boolean = false
)
