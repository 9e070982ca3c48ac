/*
 * Request settings serialized to JSON. toJson copies the parent CookieInfo JSON into a mutable
 * map, adds sort, page and per_page, and wraps the map in a new JsonObject.
 */
package app.comments;

import kotlin.collections.MapsKt;

import java.util.Map;

import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtil;

public final class ForecastRequest extends CookieInfo {
    /**
     * Stays "newest" until setSort is called; page and perPage start at zero.
     */
    private String sort = "newest";
    private int page;
    private int perPage;

    @Override
    public JsonObject toJson() {
        Map map = MapsKt.toMutableMap(super.toJson());
        JsonUtil.putString(map, "sort", this.sort);
        JsonUtil.putInt(map, "page", this.page);
        JsonUtil.putInt(map, "per_page", this.perPage);
        return new JsonObject(map);
    }

    public final void setPage(int page) {
        this.page = page;
    }

    public final void setPerPage(int perPage) {
        this.perPage = perPage;
    }

    public final void setSort(String sort) {
        this.sort = sort;
    }
}
