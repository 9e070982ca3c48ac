package app.pritavan;

/**
 * A category row to redraw: its items changed, it became empty (and leaves the list), or it is
 * rebound whole. itemIndex names one item to scroll to, -1 for none.
 */
public final class CategoryStateChange {

    ////
    // DATA
    ///
    public final String categoryId;
    public boolean isChanged;
    public boolean isEmpty;
    public boolean isFullRebind;
    public int itemIndex = -1;

    ////
    // CONSTRUCT
    ///
    public CategoryStateChange(final String categoryId) {
        this.categoryId = categoryId;
    }

    @Override
    public String toString() {
        return "CategoryStateChange{" + categoryId + ", changed=" + isChanged + ", empty=" + isEmpty + ", fullRebind=" + isFullRebind + "}";
    }
}
