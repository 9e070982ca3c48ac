package tutorial

import app.WindowBase
import app.YoWindowApp

/**
 * The window that runs now, for the guides that act through its native side rather than through
 * their host.
 */
class AppHolder private constructor(private val win: YoWindowApp) {
    /**
     * The window's native side, its dialogs: launch() asks for a rating, skipToMap() offers the sale.
     */
    val tutorialController: WindowBase
        get() = win.nativeUi

    companion object {
        private var current: AppHolder? = null

        fun get(): AppHolder = checkNotNull(current) { "no window" }

        fun set(win: YoWindowApp) {
            current = AppHolder(win)
        }
    }
}

internal fun WindowBase.launch() = showRate()

internal fun WindowBase.skipToMap() = showLicense()
