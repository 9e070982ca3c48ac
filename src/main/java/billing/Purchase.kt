/*
 * Holds one store purchase read from a subscription JSON object and writes it back.
 * parseSubscription takes the signature and the purchase object, filling the fields through
 * readPurchase and keeping the purchase's own JSON text. fillJson writes that text back as is when
 * present; otherwise it rebuilds a purchase object from the fields.
 */
package billing

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

class Purchase {
    private var json: String? = null
    private var signature: String? = null
    lateinit var orderId: String
    lateinit var sku: String
    private var packageName: String? = null
    private var purchaseState = -1
    private var token: String? = null
    private var autoRenewing = true
    private var purchaseId: String? = null

    private fun readPurchase(element: JsonElement) {
        // orderId and productId are required, and a missing one fails checkNotNull with
        // IllegalStateException. The other keys fall back to null, -1 or false.
        orderId = checkNotNull(JsonUtil.findString(element, "orderId"))
        sku = checkNotNull(JsonUtil.findString(element, "productId"))
        packageName = JsonUtil.findString(element, "packageName")
        purchaseState = JsonUtil.getInt(element, "purchaseState", -1)
        token = JsonUtil.findString(element, "token")
        // The token is read from token, or from purchaseToken when that key is absent.
        if (token == null) {
            token = JsonUtil.findString(element, "purchaseToken")
        }
        purchaseId = JsonUtil.findString(element, "purchaseId")
        autoRenewing = JsonUtil.getBoolean(element, "autoRenewing", false)
    }

    fun parseSubscription(json: JsonObject) {
        val subscription = JsonUtil.findElement(json, "subscription")
        signature = JsonUtil.findString(subscription, "signature")
        val purchase = JsonUtil.findElement(subscription, "purchase")

        if (purchase != null) {
            readPurchase(purchase)
        }
        this.json = JsonUtil.stringify(purchase)
    }

    fun fillJson(parent: MutableMap<String, JsonElement>) {
        val subscription = JsonUtil.getOrCreateMap(parent, "subscription")
        JsonUtil.setString(subscription, "signature", signature)
        this.json?.let {
            // Replaces any existing purchase entry with the stored text parsed back.
            subscription["purchase"] = checkNotNull(JsonUtil.parse(it))
        } ?: run {
            // Needs orderId and sku already set, or the lateinit read throws; only these four keys
            // are written.
            val purchase = JsonUtil.getOrCreateMap(subscription, "purchase")
            JsonUtil.setString(purchase, "orderId", orderId)
            JsonUtil.setString(purchase, "productId", sku)
            JsonUtil.setString(purchase, "purchaseId", purchaseId)
            JsonUtil.setInt(purchase, "purchaseState", purchaseState)
        }
    }

    override fun equals(other: Any?) : Boolean {
        if (this === other) return true
        if (other !is Purchase) return false
        // Signature, packageName and the stored JSON text are not compared.
        return this.sku == other.sku
                && this.orderId == other.orderId
                && this.autoRenewing == other.autoRenewing
                && this.purchaseState == other.purchaseState
                && this.token == other.token
                && this.purchaseId == other.purchaseId
    }

    override fun hashCode(): Int {
        return json.hashCode()
    }

    override fun toString(): String {
        return "Purchase. Json: $json"
    }

}
