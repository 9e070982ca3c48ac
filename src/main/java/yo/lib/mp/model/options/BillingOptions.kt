/*
 * Options node under the key "billing" that hands all JSON reading and writing to
 * YoModel.billingModel.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.lib.mp.model.YoModel

object BillingOptions : OptionsNode("billing") {

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        YoModel.billingModel.writeJson(parent)
    }

    override fun doReadJson(json: JsonObject?) {
        YoModel.billingModel.readJson(json)
    }
}
