package flags

/**
 * Whether the app's logs are written; YoHost turns it on at start.
 */
object LogFlags {
    @JvmField
    var enabled = false
}
