/*
 * A JSON source and writer that also exposes a JsonRoot and produces a kotlinx JsonElement through
 * toJson.
 */
package app.serialization;

import kotlinx.serialization.json.JsonElement;

import encoding.JsonSource;
import encoding.JsonWriter;

public interface JsonNodeHolder extends JsonSource, JsonWriter {
    JsonRoot getRoot();

    JsonElement toJson();
}
