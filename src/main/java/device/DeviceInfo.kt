package device

import android.app.KeyguardManager
import android.content.Context
import android.content.res.Configuration
import app.common.AppContext
import app.state.Devices
import rs.lib.mp.event.Signal

/**
 * The device's state that changes while the app runs: whether it serves as a TV (its UI mode,
 * which a dock or a display switch changes) and whether its screen is locked.
 */
object DeviceInfo {
    /**
     * Dispatches the new TV status when the UI mode turns to or from television.
     */
    @JvmField
    val onTvStatusChange = Signal<Boolean>()

    private var isTv = Devices.isTv()

    /**
     * Called by the application on every configuration change.
     */
    @JvmStatic
    fun onConfigurationChanged(config: Configuration) {
        val tv = (config.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
        if (tv == isTv) return
        isTv = tv
        onTvStatusChange.dispatch(tv)
    }

    @JvmStatic
    fun isLocked(): Boolean {
        val keyguard = AppContext.getContext().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        return keyguard.isKeyguardLocked
    }
}
