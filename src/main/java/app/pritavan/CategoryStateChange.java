package app.pritavan;

/**
 * A category row to redraw: its items changed (updated), it became empty (removed, and leaves the
 * list), or it is rebound whole. itemIndex names one item to scroll to, -1 for none.
 */
public final class CategoryStateChange {

    ////
    // DATA
    ///
    public final String categoryId;
    public boolean updated;
    public boolean removed;
    public boolean isFullRebind;
    public int itemIndex = -1;

    ////
    // CONSTRUCT
    ///
    public CategoryStateChange(final String categoryId) {
        this.categoryId = categoryId;
    }

    ////
    // ACCESS
    ///
    // The view model's names for updated and removed.
    public boolean isChanged() {
        return updated;
    }

    public void setChanged(final boolean value) {
        updated = value;
    }

    public boolean isEmpty() {
        return removed;
    }

    public void setEmpty(final boolean value) {
        removed = value;
    }

    @Override
    public String toString() {
        return "CategoryStateChange{" + categoryId + ", changed=" + updated + ", empty=" + removed + ", fullRebind=" + isFullRebind + "}";
    }
}
