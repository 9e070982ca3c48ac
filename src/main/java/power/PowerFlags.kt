package power

/**
 * Power-management diagnostics switch, set by YoHost at start.
 */
object PowerFlags {
    @JvmField
    var debug = false
}
