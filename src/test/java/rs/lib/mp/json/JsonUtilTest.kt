/*
 * Checks the JSON helpers on kotlinx.serialization elements: reading typed values, walking
 * slash-separated paths, and writing into nested mutable maps that are turned into text and parsed
 * back. Reads give null, NaN or the supplied default for a missing key, a JSON null, or a value of
 * the wrong kind.
 */
package rs.lib.mp.json

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class JsonUtilTest {

    /**
     * Holds a nested object, a float, a number kept as a string, a Boolean and a JSON null.
     */
    private val text = """{"location":{"cityDigest":{"value":"Paris"},"id":"2988507"},
        "options":{"volume":0.5,"count":"7","enabled":true,"none":null}}"""

    @Test
    fun readsNestedValuesAndFallsBackOnMissingKeys() {
        val json = JsonUtil.parseObject(text)
        // getObjectByPath follows one key for each slash-separated segment.
        assertEquals("Paris", JsonUtil.getString(JsonUtil.getObjectByPath(json, "location/cityDigest"), "value"))
        val options = JsonUtil.getObject(json, "options")
        assertEquals(0.5f, JsonUtil.getFloat(options, "volume"), 0f)
        // A number written as a string still reads as a number.
        assertEquals(7, JsonUtil.getInt(options, "count", -1))
        assertTrue(JsonUtil.getBoolean(options, "enabled", false))

        assertNull(JsonUtil.getString(options, "missing"))
        // A JSON null is not found and counts as absent for has.
        assertNull(JsonUtil.findElement(options, "none"))
        assertFalse(JsonUtil.has(options, "none"))
        assertEquals(-1, JsonUtil.getInt(options, "missing", -1))
        assertTrue(JsonUtil.getFloat(options, "missing").isNaN())
        assertNull(JsonUtil.getObjectByPath(json, "location/missing/value"))
        // A key of another kind than asked for reads as missing.
        assertNull(JsonUtil.getArray(json, "location"))
        assertNull(JsonUtil.getString(null, "value"))
        assertNull(JsonUtil.parseObjectOrNull("{not json"))
    }

    @Test
    fun writesIntoNestedMapsThatShowInTheParent() {
        val root = mutableMapOf<String, JsonElement>()
        // The chained calls reach subscription and then purchase, making each map on the way.
        val purchase = JsonUtil.getOrCreateMap(JsonUtil.getOrCreateMap(root, "subscription"), "purchase")
        JsonUtil.putString(purchase, "orderId", "A-1")
        JsonUtil.setInt(purchase, "state", 2)
        JsonUtil.setBoolean(root, "seen", true, false)
        JsonUtil.setBoolean(root, "hidden", false, false)
        JsonUtil.setFloat(root, "focus", Float.NaN)

        // Stringifying root and parsing it back shows that the writes to purchase reached root
        // through the nested maps.
        val back = JsonUtil.parseObject(JsonUtil.stringify(JsonObject(root)))
        val readPurchase = JsonUtil.getObjectByPath(back, "subscription/purchase")
        assertEquals("A-1", JsonUtil.getString(readPurchase, "orderId"))
        assertEquals(2, JsonUtil.getInt(readPurchase, "state"))
        assertTrue(JsonUtil.getBoolean(back, "seen"))
        // A value equal to its default, a null string and NaN are left out.
        assertFalse(JsonUtil.has(back, "hidden"))
        assertFalse(JsonUtil.has(back, "focus"))
        // A null string removes the key, and reading it through a new wrapper over root shows the
        // removal in the live maps.
        JsonUtil.putString(purchase, "orderId", null)
        assertFalse(JsonUtil.has(JsonUtil.getObjectByPath(JsonObject(root), "subscription/purchase"), "orderId"))
    }

    @Test
    fun extensionFormsReadAndWriteLikeTheHelpers() {
        val json = mutableMapOf<String, JsonElement>()
        json.putString("commenterToken", "t")
        json.putBoolean("isModerator", true, false)
        // stringify is the top-level form here, and the reads use the extension getters on the
        // parsed object.
        val back = JsonUtil.parse(stringify(JsonObject(json)))
        assertEquals("t", back.getString("commenterToken"))
        assertTrue(back.getBoolean("isModerator", false))
        assertEquals(3, back.getInt("missing", 3))
    }
}
