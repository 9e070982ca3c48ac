package yo.host

import android.app.Application
import android.content.res.Configuration
import app.common.AppContext
import app.host.YoHost
import model.HostModel

/**
 * The app's Application. It sets the app context, builds the process-wide YoHost and hands it the
 * host model; the launcher activity then waits for YoHost.load().
 */
class YoWindowApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        AppContext.application = this
        YoHost.initialize(this)
        YoHost.getInstance().initModel(HostModel())
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        YoHost.getInstance().onConfigurationChanged(newConfig)
    }
}
