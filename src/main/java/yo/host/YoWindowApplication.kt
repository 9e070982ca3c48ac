package yo.host

import android.app.Application
import android.content.res.Configuration
import app.host.YoHost
import device.DeviceInfo
import model.HostModel

/**
 * The app's Application. It builds the process-wide YoHost (which sets the app context) and hands
 * it the host model; the launcher activity then waits for YoHost.loadModel(). WorkManager, which
 * the host's workers use from the start, initializes on demand with its default configuration.
 */
class YoWindowApplication : Application(), androidx.work.Configuration.Provider {

    override fun onCreate() {
        super.onCreate()
        YoHost.initialize(this)
        YoHost.getInstance().initModel(HostModel())
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        YoHost.getInstance().onConfigurationChanged(newConfig)
        DeviceInfo.onConfigurationChanged(newConfig)
    }

    override fun getWorkManagerConfiguration(): androidx.work.Configuration {
        return androidx.work.Configuration.Builder().build()
    }
}
