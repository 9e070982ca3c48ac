package app.pritavan;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;
import rs.lib.mp.json.JsonUtil;

/**
 * One row of the organizer: a category of landscapes with the flags that decide how the row is
 * drawn (title, footer, add and edit actions, message instead of items). toJsonString/fromJson
 * carry the id, name and items to the category screen.
 */
public final class CategoryItem {

    ////
    // DATA
    ///
    public final String id;
    public String title;
    /** 0 shows the row as a two-row grid, any other kind as one row. */
    public int kind = 1;
    /** True for a row standing for a category whose items are not loaded yet. */
    public boolean isStub;
    public List<LandscapeItem> items = new ArrayList<>();

    public boolean visible = true;
    public boolean showItems = true;
    public boolean showMessage;
    public boolean showFooter;
    public boolean showLink;
    public boolean addEnabled;
    public boolean canEdit;
    public boolean canAdd;
    public boolean canRestore;
    public boolean isEditMode;
    public boolean hasMore;
    public boolean isExpandable;
    public boolean isShowcase;
    public boolean isPremium;
    public boolean isFeatured;
    public boolean isNew;
    public long newAge;
    public boolean isLoading;
    public boolean needsRefresh;
    public boolean thumbnailsReady;
    public boolean isLandscapeLayout;

    ////
    // CONSTRUCT
    ///
    public CategoryItem(final String id, final String name) {
        this.id = id;
        this.title = name;
    }

    /** The category's title under the name the view models use. */
    public String getName() {
        return title;
    }

    public void setName(final String value) {
        title = value;
    }

    /** The category's landscapes: its items. */
    public List<LandscapeItem> getLandscapes() {
        return items;
    }

    public void setLandscapes(List<LandscapeItem> landscapes) {
        items = landscapes;
    }

    ////
    // ACCESS
    ///
    public LandscapeItem findItem(final String landscapeId) {
        for (LandscapeItem item : items) {
            if (item.landscapeId.equals(landscapeId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * A stable id for list adapters, made from the category id.
     */
    public long uniqueId() {
        return id.hashCode();
    }

    public long getStableId() {
        return uniqueId();
    }

    /**
     * A copy with its own item list; the items themselves are shared.
     */
    public CategoryItem copy() {
        final CategoryItem c = new CategoryItem(id, title);
        c.kind = kind;
        c.isStub = isStub;
        c.items = new ArrayList<>(items);
        c.visible = visible;
        c.showItems = showItems;
        c.showMessage = showMessage;
        c.showFooter = showFooter;
        c.showLink = showLink;
        c.addEnabled = addEnabled;
        c.canEdit = canEdit;
        c.canAdd = canAdd;
        c.canRestore = canRestore;
        c.isEditMode = isEditMode;
        c.hasMore = hasMore;
        c.isExpandable = isExpandable;
        c.isShowcase = isShowcase;
        c.isPremium = isPremium;
        c.isFeatured = isFeatured;
        c.isNew = isNew;
        c.newAge = newAge;
        c.isLoading = isLoading;
        c.needsRefresh = needsRefresh;
        c.thumbnailsReady = thumbnailsReady;
        c.isLandscapeLayout = isLandscapeLayout;
        return c;
    }

    public String toJsonString() {
        final Map<String, JsonElement> map = new LinkedHashMap<>();
        JsonUtil.INSTANCE.putString(map, "id", id);
        JsonUtil.INSTANCE.putString(map, "name", title);
        final List<JsonElement> list = new ArrayList<>(items.size());
        for (LandscapeItem item : items) {
            list.add(JsonElementKt.JsonPrimitive(item.toJsonString()));
        }
        map.put("items", new JsonArray(list));
        return JsonUtil.stringify(new JsonObject(map));
    }

    public static CategoryItem fromJson(final JsonElement json) {
        final CategoryItem category = new CategoryItem(JsonUtil.INSTANCE.getString(json, "id", ""), JsonUtil.INSTANCE.getString(json, "name"));
        final JsonArray list = JsonUtil.INSTANCE.getArray(json, "items");
        if (list != null) {
            for (JsonElement e : list) {
                category.items.add(LandscapeItem.fromJson(JsonUtil.parse(((JsonPrimitive) e).getContent())));
            }
        }
        return category;
    }

    @Override
    public String toString() {
        return "CategoryItem{" + id + ", items=" + items.size() + "}";
    }
}
