package core

import app.common.AppContext
import app.state.Devices

/** How the app runs on this device: as the TV app (TvActivity turns it on) or not, and the debug profile. */
object DeviceProfile {
    @JvmField
    var isTv: Boolean = AppContext.isInitialized() && Devices.isTv()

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
