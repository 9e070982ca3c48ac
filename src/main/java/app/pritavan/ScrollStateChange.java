package app.pritavan;

/**
 * Where the organizer scrolls to: the item at itemIndex in the category's row; scrollToCategory
 * also brings the row itself into view (smoothly with smooth), highlight marks the item, and
 * immediate scrolls at once instead of after the next layout.
 */
public final class ScrollStateChange {

    ////
    // DATA
    ///
    public final String categoryId;
    /** The same category id, as the category filters read it. */
    public final String id;
    public final int itemIndex;
    public boolean scrollToCategory;
    public boolean smooth;
    public boolean highlight;
    public boolean immediate;

    ////
    // CONSTRUCT
    ///
    public ScrollStateChange(final String categoryId, final int itemIndex) {
        this.categoryId = categoryId;
        this.id = categoryId;
        this.itemIndex = itemIndex;
    }

    ////
    // ACCESS
    ///
    // The view model's names for scrollToCategory and smooth.
    public boolean getVerticalScroll() {
        return scrollToCategory;
    }

    public void setVerticalScroll(final boolean value) {
        scrollToCategory = value;
    }

    public boolean getSmoothScroll() {
        return smooth;
    }

    public void setSmoothScroll(final boolean value) {
        smooth = value;
    }

    @Override
    public String toString() {
        return "ScrollStateChange{" + categoryId + ", item=" + itemIndex + ", vertical=" + scrollToCategory + ", smooth=" + smooth + "}";
    }
}
