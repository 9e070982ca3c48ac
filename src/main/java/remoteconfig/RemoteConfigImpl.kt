/*
 * Implements PlatformServices on Firebase Remote Config: getters read the shared instance
 * directly, while loading defaults and fetching are returned as tasks for the caller to run. The
 * instance is obtained lazily, so the first member that touches it also initializes FirebaseApp.
 */
package remoteconfig

import app.diagnostics.PlatformServices
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import app.xml.XmlResourceLocator
import rs.lib.mp.task.Task
import app.common.AppContext
import app.xml.XmlLocator

class RemoteConfigImpl : PlatformServices {

	private val configHolder = lazy {
		FirebaseApp.initializeApp(AppContext.instance.context)
		FirebaseRemoteConfig.getInstance()
	}

	override fun setEnabled(enabled: Boolean) {
		val configSettings = FirebaseRemoteConfigSettings.Builder()
			.setMinimumFetchIntervalInSeconds(0L)
			.build()
		remoteConfig.setConfigSettingsAsync(configSettings)
	}

    override fun getStringValue(key: String): String {
        return remoteConfig.getString(key)
    }

    override fun hasFlag(key: String): Boolean {
        return remoteConfig.getBoolean(key)
    }

    override fun getLongValue(key: String): Long {
        return remoteConfig.getLong(key)
    }

    override fun reset() {
		// activate applies the most recently fetched values, so later getters return them.
		remoteConfig.activate()
	}

    override fun loadXml(xmlLocator: XmlLocator): Task {
        // Only an XmlResourceLocator is accepted; any other XmlLocator makes this cast throw
        // ClassCastException.
        return DefaultsLoadTask((xmlLocator as XmlResourceLocator).getXmlResourceId())
    }

    override fun createDelayTask(timeMillis: Long): Task {
		return FetchConfigTask(timeMillis)
    }

    private val remoteConfig by configHolder
}
