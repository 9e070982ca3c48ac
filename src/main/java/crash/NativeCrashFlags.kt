package crash

/**
 * Whether native crashes are reported; YoHost turns it off on devices known to crash natively.
 */
object NativeCrashFlags {
    @JvmField
    var enabled = false
}
