package app.pritavan;

/**
 * One landscape of a category changed (updated) or left it (removed), at its position in the
 * category's item list.
 */
public final class ItemChangeEvent {

    ////
    // DATA
    ///
    public final int position;
    public final LandscapeItem item;
    public final boolean updated;
    public final boolean removed;

    ////
    // CONSTRUCT
    ///
    public ItemChangeEvent(final int position, final LandscapeItem item, final boolean updated, final boolean removed) {
        this.position = position;
        this.item = item;
        this.updated = updated;
        this.removed = removed;
    }

    public static ItemChangeEvent updated(final int position, final LandscapeItem item) {
        return new ItemChangeEvent(position, item, true, false);
    }

    public static ItemChangeEvent removed(final int position, final LandscapeItem item) {
        return new ItemChangeEvent(position, item, false, true);
    }

    ////
    // ACCESS
    ///
    public String getCategoryId() {
        return item.categoryId;
    }
}
