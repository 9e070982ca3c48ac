package app

import android.app.Activity
import android.content.Context
import app.landscape.organizer2.BaseHostController
import rs.lib.mp.RsError
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ui.PritaVanResult

/**
 * The window's native side (YoWindowApp.nativeUi): the dialogs, screens and system calls that the
 * landscape window asks its Android host for.
 */
abstract class WindowBase(private val window: BaseHostController) {
    enum class OrganizerAction {
        BACK, DONE
    }

    fun getWindow(): BaseHostController = window

    abstract fun refreshWindow()
    abstract fun hideWindow()
    abstract fun setTitleAccount()
    abstract fun showSettings()
    abstract fun showShare()
    abstract fun showAbout()
    abstract fun showRate()
    abstract fun showStore()
    abstract fun canOpenLandscape(email: String, subject: String, text: String): Boolean
    abstract fun hideKeyboard()
    abstract fun showNotice(title: String, message: String)
    abstract fun closeWindow()
    abstract fun isWallpaperAvailable(): Boolean
    abstract fun isBusy(): Boolean

    // The landscape button opens the landscape organizer.
    open fun onLandscapeButtonTapped() {
        organizeLandscapes(null, null, null)
    }

    abstract fun setTitle(locationId: String)
    abstract fun setLandscapeListener(callback: (String?) -> Unit)
    abstract fun showLandscapes()
    abstract fun openLandscape(hint: String)
    abstract fun saveLandscape()
    abstract fun showPelsaLixWelcome(runnable: Runnable?)
    abstract fun saveImage(photoByteArray: ByteArray, callback: (OrganizerAction, ByteArray?) -> Unit)
    abstract fun organizeLandscapes(locationId: String?, params: Map<String, Any>?, callback: ((PritaVanResult) -> Unit)?)
    abstract fun showHelp()
    abstract fun openRadar()
    abstract fun openReportWeather()
    abstract fun showPrivacy()
    abstract fun showMenu()

    /** The HUD's menu button: the overflow menu. */
    fun openMore() = window.tvUi.openMenu()
    abstract fun showLicense()
    abstract fun showAccount()
    abstract fun reportError(error: RsError)

    /** Shares a text (a game's score) with a picture of the window. */
    abstract fun share(subject: String, message: String)

    /** A game takes the screen: the window keeps to portrait while it runs. */
    fun start() = hideWindow()

    /** The game is over: the window follows the user's orientation again. */
    fun refresh() = refreshWindow()

    /** Writes the options changed just now (a prize granted) without waiting for the scheduled save. */
    fun save() {
        YoModel.options.refresh()
    }
}
