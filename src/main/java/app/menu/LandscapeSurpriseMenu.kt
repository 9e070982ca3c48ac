/*
 * Builds the surprise menu list. Entries come from the selected location's landscape manifest,
 * then a fixed item, then items gated by the owning MenuViewModel's fiesta and amelie flags, then
 * ad items. MenuViewModel calls rebuildItems at the start of its own rebuild, so those flags must
 * be set before that.
 */
package app.menu

import app.common.DebugFlags
import viewmodel.BaseViewModel
import app.locale.Localizer
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuUi
import app.state.Devices

class LandscapeSurpriseMenu(private val menuViewModel: MenuViewModel) : BaseViewModel() {
    private val items: MutableList<MenuItem2> = ArrayList()

    fun getItems(): MutableList<MenuItem2> {
        return items
    }

    fun rebuildItems() {
        // The list is cleared first. If a checkNotNull below throws, the menu stays empty.
        items.clear()

        // These checks throw IllegalStateException when no location is selected or no landscape
        // info exists for the resolved id.
        val locationId = checkNotNull(YoModel.locationManager.selectedId)
        val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
        val info = checkNotNull(LandscapeInfoCollection.getOrNull(landscapeId))
        if (info.hasManifest) {
            val ui: LandscapeSurpriseMenuUi? = info.manifest.getSurpriseMenuUi()
            if (ui != null) {
                if (ui.children != null) {
                    // Manifest entries come first, in manifest order, with their manifest ids and
                    // localized labels.
                    for (child in ui.children!!) {
                        val item: MenuItem2 = MenuItem2(child.id, null, Localizer.localize(child.label))
                        item.emoji = child.emoji
                        items.add(item)
                    }
                }
            }
        }
        val football: MenuItem2 = MenuItem2("football", null, Localizer.localize("Football"))
        football.emoji = "\u26BD"
        items.add(football)

        if (menuViewModel.isFiestaEnabled()) {
            val item: MenuItem2 = MenuItem2("fiesta", null, Localizer.localize("Fiesta"))
            item.emoji = "\uD83C\uDF88" // balloon
            items.add(item)
        }

        if (menuViewModel.isAmelieEnabled()) {
            val item: MenuItem2 = MenuItem2("amelie", null, Localizer.localize("Amelie"))
            item.emoji = "\u2601" // cloud
            items.add(item)
        }
        // Ad entries appear only for free, non-trial mobile users with ads available. They are
        // excluded for one store and while store shots or video capture are enabled.
        if (Devices.isMobileDevice() && YoModel.licenseManager.isFree && YoModel.isAdsAvailable
            && !YoModel.licenseManager.isTrial
            && YoModel.store != Store.HUAWEI && !DebugFlags.isStoreShotsEnabled && !DebugFlags.isVideoCaptureEnabled) {
            val languageId = checkNotNull(Localizer.currentLanguage())
            // Only a lowercase "ru" language id gets the localized name. Every other language gets
            // the English one, and both have the localized "Ad" suffix appended.
            val language = languageId.lowercase()
            var name = if (language == "ru") "Сноу Глобус" else "Snow Globus"
            name += " - " + Localizer.localize("Ad")
            val snow = MenuItem2("snow_globus", null, name)
            snow.emoji = "\uD83C\uDF84"
            items.add(snow)

            // A remote config flag gates the second ad entry. It uses an icon instead of an emoji
            // and is marked featured.
            val fillwordsEnabled = YoModel.remoteConfig.getBoolean("fillwords_show_menu_item")
            if (fillwordsEnabled) {
                name = "Игра в слова" + " - " + Localizer.localize("Ad")
                val fillwords = MenuItem2("fillwords", null, name)
                fillwords.icon = "fillwords"
                fillwords.isFeatured = true
                items.add(fillwords)
            }
        }
    }

    override fun doDispose() {
    }

    companion object
}
