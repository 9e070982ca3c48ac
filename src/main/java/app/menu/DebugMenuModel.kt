/*
 * Builds the debug menu as a list of NamedItem entries, each pairing a shown name with an action
 * id. loadItems must run to fill or refresh the list. getItems returns the live list, not a copy.
 */
package app.menu

import app.common.DebugFlags
import viewmodel.BaseViewModel
import util.CollectionUtils
import yo.lib.mp.model.YoModel
import app.state.Devices

class DebugMenuModel : BaseViewModel(){
    private val items: MutableList<NamedItem> = ArrayList()

    fun getItems(): MutableList<NamedItem> {
        return items
    }

    /**
     * Insertion order matters. On mobile with server debug, developer mode and a free unlimited or
     * trial licence, the list starts with Discard unlimited, YoServer, Map server and Root domain,
     * then Test 2. The developer-only notification items go at the end.
     */
    fun loadItems() {
        items.clear()
        items.addAll(CollectionUtils.asList(
                NamedItem("Test 2", "test2"),
                NamedItem("Dump Sprite Tree", "dumpSpriteTree")
        ))
        // On non-mobile devices only the first two items remain, so none of the keyed server items
        // can appear.
        if (!Devices.isMobileDevice()) return
        items.addAll(CollectionUtils.asList(
                NamedItem("Dump Device info", "dumpDeviceInfo"),
                NamedItem("Dump Options", "dumpOptions"),
                NamedItem("Call garbage collector", "gc"),
                NamedItem("Clean landscape cache", "cleanLandscapeCache"),
                NamedItem("Check showcase updates", "checkShowcaseUpdates")
        ))
        if (DebugFlags.isServerDebug) {
            items.add(0, NamedItem("YoServer", SERVER_KEY))
            items.add(1, NamedItem("Map server", MAP_SERVER_KEY))
        }
        if (DebugFlags.isDeveloperMode) {
            // Index 2 is always valid because at least seven items exist here. Without server
            // debug, Root domain lands after Dump Sprite Tree.
            items.add(2, NamedItem("Root domain", ROOT_DOMAIN_KEY))
        }

        if (YoModel.isFree && (YoModel.licenseManager.isUnlimited || YoModel.licenseManager.isTrial)) {
            items.add(0, NamedItem("Discard unlimited", "discardUnlimited"))
        }
        if (DebugFlags.isDeveloperMode) {
            items.add(NamedItem("Temperature leap notification", "temperatureLeapNotification"))
            items.add(NamedItem("Rain notification", "rainNotification"))
            items.add(NamedItem("TimeSwipeTutorial", "timeSwipeTutorial"))

            if (Devices.isOldOrganizerEnabled()) {
                items.add(NamedItem("Old landscape organizer", "oldPritaVan"))
            }
        }
    }

    override fun doDispose() {
    }

    companion object {
        val ROOT_DOMAIN_KEY: String = "rootDomain"
        val SERVER_KEY: String = "server"
        val MAP_SERVER_KEY: String = "mapServer"
    }
}
