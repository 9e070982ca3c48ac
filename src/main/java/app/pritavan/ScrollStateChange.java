package app.pritavan;

/**
 * Where the organizer scrolls to: the item at itemIndex in the category's row; verticalScroll
 * also brings the row itself into view, highlight marks the item.
 */
public final class ScrollStateChange {

    ////
    // DATA
    ///
    public final String categoryId;
    /** The same category id, as the category filters read it. */
    public final String id;
    public final int itemIndex;
    public boolean verticalScroll;
    public boolean smoothScroll;
    public boolean highlight;

    ////
    // CONSTRUCT
    ///
    public ScrollStateChange(final String categoryId, final int itemIndex) {
        this.categoryId = categoryId;
        this.id = categoryId;
        this.itemIndex = itemIndex;
    }

    @Override
    public String toString() {
        return "ScrollStateChange{" + categoryId + ", item=" + itemIndex + ", vertical=" + verticalScroll + ", smooth=" + smoothScroll + "}";
    }
}
