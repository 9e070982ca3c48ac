package yo.host

import android.app.Application
import android.content.res.Configuration
import app.host.YoHost
import model.HostModel

/**
 * The app's Application. It builds the process-wide YoHost (which sets the app context) and hands
 * it the host model; the launcher activity then waits for YoHost.loadModel().
 */
class YoWindowApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        YoHost.initialize(this)
        YoHost.getInstance().initModel(HostModel())
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        YoHost.getInstance().onConfigurationChanged(newConfig)
    }
}
