package app.pritavan;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import rs.lib.mp.json.JsonUtil;
import yo.lib.mp.model.landscape.LandscapeInfo;

/**
 * One landscape as the organizer lists it: the landscape id within a category, with what the
 * tile shows (title, thumbnail, badges) and its state (selected, locked, new). The card gets it
 * through toJsonString/fromJson; the info is not written.
 */
public class LandscapeItem {

    ////
    // DATA
    ///
    public final String categoryId;
    public final String landscapeId;
    public String shortId;
    public String title;
    public String name;
    public String thumbnailUrl;
    public String showcaseId;
    public String time;
    public Long downloads;
    public LandscapeInfo info;

    public boolean isNew;
    /** False while the tile is shown but cannot be opened. */
    public boolean isEnabled;
    public boolean selected;
    public boolean isCurrent;
    public boolean isDefault;
    public boolean isHighlighted;
    public boolean isPremium;
    public boolean isLocked;
    public boolean isTrial;
    public boolean isTrialMode;
    public boolean isLocal;
    /** Set once the item's info (manifest, thumbnail) has been read. */
    public boolean isLoaded;
    public boolean isNative;
    public boolean isServer;
    public boolean isApp;
    public boolean isBanner;
    public boolean isPlaceholder;
    public boolean isRemovable;
    public boolean isDeletable;
    public boolean isReadOnly;
    public boolean isNameVisible;
    public boolean showTitle;
    public boolean hasWater;
    public boolean hasNightView;
    /** True while the item's info is being loaded. */
    public boolean isLoading;
    /** True when the tile shows the landscape's name. */
    public boolean named;
    /** True for a tile standing for a landscape whose info is not loaded yet. */
    public boolean isStub;
    /** True once the item can be shown and opened. */
    public boolean isReady;
    /** True when a landscape info with a manifest is stored for the id. */
    public boolean hasManifest;

    private long timestamp;

    ////
    // CONSTRUCT
    ///
    /**
     * The landscape's id, which is its uri (a native id, a server URL, or a file or content uri).
     */
    public String getUri() {
        return landscapeId;
    }

    /**
     * The landscape's id (its uri), under the name the categories use.
     */
    public String getId() {
        return landscapeId;
    }

    public LandscapeItem(final String categoryId, final String landscapeId) {
        this.categoryId = categoryId;
        this.landscapeId = landscapeId;
    }

    ////
    // ACCESS
    ///
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    // The view models' names for selected and named.
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(final boolean value) {
        selected = value;
    }

    public boolean getHasName() {
        return named;
    }

    public void setHasName(final boolean value) {
        named = value;
    }

    public void setNew(final boolean value) {
        isNew = value;
    }

    /**
     * Only items that can be deleted take part in the selection of the action mode.
     */
    public boolean isSelectable() {
        return isDeletable;
    }

    public LandscapeItem copy() {
        final LandscapeItem item = fromJson(JsonUtil.parse(toJsonString()));
        item.info = info;
        item.isEnabled = isEnabled;
        item.isCurrent = isCurrent;
        item.isDefault = isDefault;
        item.isHighlighted = isHighlighted;
        item.isLoaded = isLoaded;
        item.isApp = isApp;
        item.isBanner = isBanner;
        item.isPlaceholder = isPlaceholder;
        item.isLoading = isLoading;
        item.named = named;
        item.isStub = isStub;
        item.isReady = isReady;
        item.hasManifest = hasManifest;
        return item;
    }

    public String toJsonString() {
        final Map<String, JsonElement> map = new LinkedHashMap<>();
        JsonUtil.INSTANCE.putString(map, "categoryId", categoryId);
        JsonUtil.INSTANCE.putString(map, "landscapeId", landscapeId);
        JsonUtil.INSTANCE.putString(map, "shortId", shortId);
        JsonUtil.INSTANCE.putString(map, "title", title);
        JsonUtil.INSTANCE.putString(map, "name", name);
        JsonUtil.INSTANCE.putString(map, "thumbnailUrl", thumbnailUrl);
        JsonUtil.INSTANCE.putString(map, "showcaseId", showcaseId);
        JsonUtil.INSTANCE.putString(map, "time", time);
        if (downloads != null) {
            JsonUtil.INSTANCE.putLong(map, "downloads", downloads);
        }
        JsonUtil.INSTANCE.putLong(map, "timestamp", timestamp);
        JsonUtil.INSTANCE.putBoolean(map, "isNew", isNew);
        JsonUtil.INSTANCE.putBoolean(map, "isSelected", selected);
        JsonUtil.INSTANCE.putBoolean(map, "isPremium", isPremium);
        JsonUtil.INSTANCE.putBoolean(map, "isLocked", isLocked);
        JsonUtil.INSTANCE.putBoolean(map, "isTrial", isTrial);
        JsonUtil.INSTANCE.putBoolean(map, "isTrialMode", isTrialMode);
        JsonUtil.INSTANCE.putBoolean(map, "isLocal", isLocal);
        JsonUtil.INSTANCE.putBoolean(map, "isNative", isNative);
        JsonUtil.INSTANCE.putBoolean(map, "isServer", isServer);
        JsonUtil.INSTANCE.putBoolean(map, "isRemovable", isRemovable);
        JsonUtil.INSTANCE.putBoolean(map, "isDeletable", isDeletable);
        JsonUtil.INSTANCE.putBoolean(map, "isReadOnly", isReadOnly);
        JsonUtil.INSTANCE.putBoolean(map, "isNameVisible", isNameVisible);
        JsonUtil.INSTANCE.putBoolean(map, "showTitle", showTitle);
        JsonUtil.INSTANCE.putBoolean(map, "hasWater", hasWater);
        JsonUtil.INSTANCE.putBoolean(map, "hasNightView", hasNightView);
        return JsonUtil.stringify(new JsonObject(map));
    }

    /**
     * A missing or unreadable json gives an item with empty category and landscape ids.
     */
    public static LandscapeItem fromJson(final JsonElement json) {
        final JsonUtil u = JsonUtil.INSTANCE;
        final LandscapeItem item = new LandscapeItem(u.getString(json, "categoryId", ""), u.getString(json, "landscapeId", ""));
        item.shortId = u.getString(json, "shortId");
        item.title = u.getString(json, "title");
        item.name = u.getString(json, "name");
        item.thumbnailUrl = u.getString(json, "thumbnailUrl");
        item.showcaseId = u.getString(json, "showcaseId");
        item.time = u.getString(json, "time");
        if (u.has(json, "downloads")) {
            item.downloads = u.getLong(json, "downloads", 0L);
        }
        item.timestamp = u.getLong(json, "timestamp", 0L);
        item.isNew = u.getBoolean(json, "isNew", false);
        item.selected = u.getBoolean(json, "isSelected", false);
        item.isPremium = u.getBoolean(json, "isPremium", false);
        item.isLocked = u.getBoolean(json, "isLocked", false);
        item.isTrial = u.getBoolean(json, "isTrial", false);
        item.isTrialMode = u.getBoolean(json, "isTrialMode", false);
        item.isLocal = u.getBoolean(json, "isLocal", false);
        item.isNative = u.getBoolean(json, "isNative", false);
        item.isServer = u.getBoolean(json, "isServer", false);
        item.isRemovable = u.getBoolean(json, "isRemovable", false);
        item.isDeletable = u.getBoolean(json, "isDeletable", false);
        item.isReadOnly = u.getBoolean(json, "isReadOnly", false);
        item.isNameVisible = u.getBoolean(json, "isNameVisible", false);
        item.showTitle = u.getBoolean(json, "showTitle", false);
        item.hasWater = u.getBoolean(json, "hasWater", false);
        item.hasNightView = u.getBoolean(json, "hasNightView", false);
        return item;
    }

    @Override
    public String toString() {
        return "LandscapeItem{" + categoryId + "/" + landscapeId + ", selected=" + selected + ", locked=" + isLocked + "}";
    }
}
