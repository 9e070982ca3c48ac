/*
 * Holds a weather link's url, display text and short text. It reads them from and writes them to
 * JSON objects through JsonUtil under the same three keys.
 */
package yo.lib.mp.model.weather.part;

import java.util.LinkedHashMap;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtil;

public final class WeatherLink {

    /**
     * Set only by readJson; no getter or setter exposes it here, though toJsonObject and toString
     * include it.
     */
    private String shortText;

    private String text;


    private String url;

    public final void readJson(JsonObject jsonObject) {
        if (jsonObject == null) {
            this.url = null;
            this.text = null;
            this.shortText = null;
        }
        this.url = JsonUtil.getString(jsonObject, "url");
        this.text = JsonUtil.getString(jsonObject, "text");
        this.shortText = JsonUtil.getString(jsonObject, "shortText");
    }

    public final JsonObject toJsonObject() {
        // The LinkedHashMap keeps url, text and shortText in insertion order.
        LinkedHashMap<String, JsonElement> linkedHashMap = new LinkedHashMap<>();
        JsonUtil.putString(linkedHashMap, "url", this.url);
        JsonUtil.putString(linkedHashMap, "text", this.text);
        JsonUtil.putString(linkedHashMap, "shortText", this.shortText);
        return new JsonObject(linkedHashMap);
    }

    public final String getText() {
        return this.text;
    }

    public final String getUrl() {
        return this.url;
    }

    public final void setText(String str) {
        this.text = str;
    }

    public final void setUrl(String str) {
        this.url = str;
    }

    @Override
    public String toString() {
        // A null field prints inside the quotes as null, for example url="null".
        return "url=\"" + this.url + "\", text=\"" + this.text + "\", shortText=\"" + this.shortText + "\"";
    }
}
