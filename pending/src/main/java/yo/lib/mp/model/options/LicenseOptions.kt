package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.YoModel

/**
 * Options node whose JSON is read and written by the license manager itself rather than by this
 * node.
 */
object LicenseOptions : OptionsNode("license") {
    private val onLicenseManagerChange = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            invalidate()
        }
    }

    /**
     * The change listener is attached on each read; reading more than once adds it again.
     */
    override fun doReadJson(json: JsonObject?) {
        val licenseManager = YoModel.licenseManager
        licenseManager.readJson(json)
        licenseManager.onChange.add(onLicenseManagerChange)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        val licenseManager = YoModel.licenseManager
        licenseManager.writeJson(parent)
    }
}
