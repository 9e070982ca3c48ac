package core

/**
 * Process-wide device flags: TV mode (set when the TV activity starts) and the debug profile.
 */
object DeviceProfile {
    @JvmField
    var isTv = false

    @JvmField
    var isDebug = false

    @JvmStatic
    fun setTvMode(value: Boolean) {
        isTv = value
    }

    @JvmStatic
    fun setDebug(value: Boolean) {
        isDebug = value
    }
}
