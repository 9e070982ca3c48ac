package json;

import org.json.JSONObject;

/**
 * Reads of org.json objects that give null for a missing object, key or JSON null.
 */
public final class JsonObjectUtil {
    private JsonObjectUtil() {
    }

    public static String getString(JSONObject json, String key) {
        if (json == null || json.isNull(key)) return null;
        return json.optString(key, null);
    }
}
