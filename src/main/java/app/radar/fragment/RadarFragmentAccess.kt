/*
 * Adapters that let the radar screen read its views, the fragment's state and several services as
 * Kotlin properties, and set banner flags through functions. Each one forwards to a single
 * accessor of its receiver and keeps no state of its own. findViewById goes through requireView(),
 * so it throws IllegalStateException when the fragment has no view.
 */
package app.radar.fragment

import android.view.View
import app.globals.AppServices
import maps.MapFactory
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig
import yo.lib.mp.model.location.LocationManager
import yo.app.view.ads.AndroidBannerController
import yo.radar.view.RadarPlayButton
import yo.radar.view.RadarTimeControlBar
import yo.radar.view.SeekBarWithLabel
import yo.radar.view.TimeLineSeekBar

// The forms in which the radar screen reaches its views and the fragment's state.

internal fun RadarFragment.findViewById(id: Int): View = requireView().findViewById<View>(id)

internal val RadarTimeControlBar.timeLineSeekBar: TimeLineSeekBar
    get() = getTimeLineSeekBar()

internal val RadarTimeControlBar.playButton: RadarPlayButton
    get() = getPlayButton()

internal val SeekBarWithLabel.progress: Int
    get() = getProgress()

internal val RadarFragment.orientation: Int
    get() = getOrientation()

/**
 * Reads the fragment's stopped field itself, so it gives whatever value the fragment last stored
 * there.
 */
internal val RadarFragment.isStopped: Boolean
    get() = stopped

internal val LocationManager.isGeoLocationEnabled: Boolean
    get() = isGeoLocationEnabled()

internal fun AppServices.getMapFactory(): MapFactory = mapFactory

internal fun YoModel.getRootDomain(): String = rootDomain

internal fun YoRemoteConfig.getRallelixRadarBaseUrl(): String = rallelixRadarBaseUrl

/**
 * Writes isWindowStopped on the banner controller; setPortraitOrientation below does the same for
 * isPortraitOrientation.
 */
internal fun AndroidBannerController.setWindowStopped(value: Boolean) {
    isWindowStopped = value
}

internal fun AndroidBannerController.setPortraitOrientation(value: Boolean) {
    isPortraitOrientation = value
}
