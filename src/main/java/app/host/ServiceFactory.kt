/*
 * Factory for the platform services the host wires up: location, sign-in, analytics, crash
 * logging, notifications, feature flags, maps, remote config and search. Most create methods build
 * a new instance per call, while titleController and updateManager are single properties of the
 * factory.
 */
package app.host

import android.app.Activity
import android.content.Context
import androidlocation.AndroidLocationProvider
import app.auth.google.GoogleAuthClient
import app.location3.LocationProvider
import app.location4.LocationMonitor
import app.geo.MapController
import maps.MapFactory
import notification.Notifier
import notificationimpl.DefaultNotifier
import app.common.AnalyticsSink
import appupdate.PlayUpdateManager
import appupdate.UpdateManager
import app.common.Logger
import app.diagnostics.PlatformServices
import remoteconfig.RemoteConfigImpl
import runtime.FeatureFlags
import search.DefaultSearchProvider
import services.SearchProvider
import yo.host.map.YoGoogleMap

class ServiceFactory {

    /** Sets the activity's title while a screen such as the landscape organizer covers the main one. */
    val titleController = TitleController()

    /**
     * Lazy, so PlayUpdateManager is built on first access and then reused.
     */
    val updateManager: UpdateManager by lazy { PlayUpdateManager() }

    fun createLocationService(context: Context, id: String): LocationProvider {
        // Only the exact id "pure_android" selects AndroidLocationProvider; any other id,
        // including an empty one, gets LocationMonitor.
        return if (id == "pure_android") {
            AndroidLocationProvider(context)
        } else {
            LocationMonitor(context)
        }
    }

    fun createActivityHelper(activity: Activity): GoogleAuthClient? {
        return GoogleAuthClient(activity)
    }

    /**
     * Like createAnalytics, returns a fresh DefaultAnalyticsSink on each call.
     */
    fun createAnalyticsSink(): AnalyticsSink {
        return DefaultAnalyticsSink()
    }

    fun createCrashSink(): Logger {
        return DefaultCrashSink()
    }

    fun createAnalytics(): AnalyticsSink? {
        return DefaultAnalyticsSink()
    }

    fun createNotifier(): Notifier? {
        return DefaultNotifier()
    }

    fun createFeatureFlags(): FeatureFlags? {
        return DefaultFeatureFlags()
    }

    fun createMapFactory(): MapFactory {
        return GoogleMapFactory()
    }

    fun createRemoteConfigSource(): PlatformServices {
        return RemoteConfigImpl()
    }

    fun createSearchProvider(): SearchProvider? {
        return DefaultSearchProvider()
    }

    /**
     * Map factory handed out by createMapFactory; each createMap call wraps the given activity in
     * a new YoGoogleMap.
     */
    class GoogleMapFactory internal constructor() : MapFactory {
        override fun createMap(activity: Activity): MapController? {
            return YoGoogleMap(activity)
        }
    }
}
