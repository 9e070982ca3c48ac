/*
 * Builds the debug settings screen as one "main" group of toggles and value pickers, each seeded
 * from DebugOptions and wired to a setter that writes user changes back. buildMenu first drops any
 * previous nodes through disposeNodes, so calling it again rebuilds from the current option values
 * instead of stacking duplicates. The geo-location picker appears only on devices that support it.
 * Both pickers depend on debug builds or store checks, and those checks can end the build early.
 */
package debugmenu

import app.common.DebugFlags
import app.locale.Localizer
import app.model.Group
import app.model.Note
import app.model.Toggle
import app.state.Devices
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.GeoLocationMonitor
import yo.lib.mp.model.options.DebugOptions

class DebugMenu : SettingsMenu() {

    override val title: String = Localizer.translate("Debug")


    /**
     * Each setter is a stateless singleton reused across rebuilds; checkNotNull throws
     * IllegalStateException if a change ever arrives with a null value.
     */
    private object NanoMonitorSetter : (Boolean?) -> Unit {
        override fun invoke(it: Boolean?) {
            DebugOptions.isNanoMonitorVisible = checkNotNull(it)
        }
    }

    private object DebugPanelSetter : (Boolean?) -> Unit {
        override fun invoke(it: Boolean?) {
            DebugOptions.isPanelVisible = checkNotNull(it)
        }
    }

    private object ParallaxPanelSetter : (Boolean?) -> Unit {
        override fun invoke(it: Boolean?) {
            DebugOptions.parallax.isPanelVisible = checkNotNull(it)
        }
    }

    private object VisibilitySetter : (Boolean?) -> Unit {
        override fun invoke(it: Boolean?) {
            DebugOptions.isVisibilityVisible = checkNotNull(it)
        }
    }

    private object LandscapesLockSetter : (Boolean?) -> Unit {
        override fun invoke(it: Boolean?) {
            DebugOptions.isLandscapesLockingDisabled = checkNotNull(it)
        }
    }

    private object SplashAdsSetter : (Boolean?) -> Unit {
        override fun invoke(it: Boolean?) {
            DebugOptions.isSplashAdsDisabled = checkNotNull(it)
        }
    }


    /**
     * Stores the picked key of the geo-location note, such as "pure_android", as the service id.
     */
    private object LocationServiceSetter : (String?) -> Unit {
        override fun invoke(it: String?) {
            DebugOptions.locationServiceId = checkNotNull(it)
        }

    }

    /**
     * Parses the picked key back to an Int; the keys are built from numbers in buildMenu, so "12"
     * becomes 12.
     */
    private object MinHoursSetter : (String?) -> Unit {
        override fun invoke(it: String?) {
            DebugOptions.minHoursToFillScreen = checkNotNull(it).toInt()
        }
    }


    override fun buildMenu() {
        disposeNodes()
        val mainGroup = Group("main", null)
        addNode(mainGroup)

        val nanoMonitorToggle = Toggle("nano_monitor", Localizer.translate("Nano monitor"))
        // The toggle is seeded from the stored option before its setter is attached, and every
        // entry below repeats this seed-then-attach order.
        nanoMonitorToggle.checkedChanged.value = DebugOptions.isNanoMonitorVisible
        nanoMonitorToggle.checkedChanged.add(NanoMonitorSetter)
        mainGroup.addChild(nanoMonitorToggle)

        val debugPanelToggle = Toggle("debug_panel", Localizer.translate("Debug panel"))
        debugPanelToggle.checkedChanged.value = DebugOptions.isPanelVisible
        debugPanelToggle.checkedChanged.add(DebugPanelSetter)
        mainGroup.addChild(debugPanelToggle)

        val parallaxPanelToggle = Toggle("parallax_panel", Localizer.translate("Parallax panel"))
        parallaxPanelToggle.checkedChanged.value = DebugOptions.parallax.isPanelVisible
        parallaxPanelToggle.checkedChanged.add(ParallaxPanelSetter)
        mainGroup.addChild(parallaxPanelToggle)

        val visibilityToggle = Toggle("debug_visibility", Localizer.translate("Visibility"))
        visibilityToggle.checkedChanged.value = DebugOptions.isVisibilityVisible
        visibilityToggle.checkedChanged.add(VisibilitySetter)
        mainGroup.addChild(visibilityToggle)

        val noLockLandscapesToggle = Toggle("do_not_lock_landscapes", Localizer.translate("Do not lock landscapes"))
        noLockLandscapesToggle.checkedChanged.value = DebugOptions.isLandscapesLockingDisabled
        noLockLandscapesToggle.checkedChanged.add(LandscapesLockSetter)
        mainGroup.addChild(noLockLandscapesToggle)

        val disableSplashAdsToggle = Toggle("disable_splash_ads", Localizer.translate("No splash-ads"))
        disableSplashAdsToggle.checkedChanged.value = DebugOptions.isSplashAdsDisabled
        disableSplashAdsToggle.checkedChanged.add(SplashAdsSetter)
        mainGroup.addChild(disableSplashAdsToggle)

        // geo location monitor
        val isGeoLocationSupported = Devices.isGeoLocationSupported()
        if (isGeoLocationSupported) {
            val note = Note("geo_location_monitor", Localizer.translate("GeoLocation monitor"))
            // When unavailable, the remaining entries are skipped as well
            if (!DebugFlags.isDebug && YoModel.store != Store.HUAWEI) {
                note.isEnabled = false
                return
            }

            // A stored service id takes precedence; when none is set, the monitor's default id is
            // preselected.
            var value = DebugOptions.locationServiceId ?: GeoLocationMonitor.defaultGeoLocationServiceId
            // The pure Android source is always offered, and the fused source depends on the
            // store, so the list ends up with exactly two keys.
            note.attributes.put("pure_android", "Pure Android")
            if (YoModel.store == Store.HUAWEI) {
                note.attributes.put("huawei_fused", "Huawei Fused")
            } else {
                note.attributes.put("google_fused", "Google Fused")
            }
            note.valueChanged.value = value
            note.valueChanged.add(LocationServiceSetter)
            mainGroup.addChild(note)
        }

        // Same early-exit pattern as above: outside debug builds the note is disabled and
        // buildMenu returns before the note is filled or added.
        val minHoursToFillScreenNote = Note("minimal_hours_to_fill_screen", Localizer.translate("Minimal hours to fill screen"))
        if (!DebugFlags.isDebug) {
            minHoursToFillScreenNote.isEnabled = false
            return
        }
        val value = DebugOptions.minHoursToFillScreen.toString()
        // Fills 19 entries whose key and label are both the hour count: i = 0 gives "6" and i = 18
        // gives "24".
        for (i in 0..18) {
            val hours = (6 + i).toString()
            minHoursToFillScreenNote.attributes.put(hours, hours)
        }
        // The current option is preselected as a string to match the keys; a stored value outside
        // 6..24 has no matching entry.
        minHoursToFillScreenNote.valueChanged.value = value
        minHoursToFillScreenNote.valueChanged.add(MinHoursSetter)
        mainGroup.addChild(minHoursToFillScreenNote)
    }
}
