/*
 * Combines the JSON tree and merger contracts and adds a getter for a JsonRoot.
 */
package app.serialization;

import encoding.JsonMerger;
import encoding.JsonTree;

public interface ExtendedJsonNode extends JsonTree, JsonMerger {
    JsonRoot getRoot();
}
