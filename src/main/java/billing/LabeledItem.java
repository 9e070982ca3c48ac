package billing;

/**
 * Item shown with a title and a subtitle.
 */
public interface LabeledItem {
    String getTitle();

    String getSubtitle();

    /**
     * The store's product id.
     */
    String getSku();

    /**
     * The introductory offer's period, or empty when the product has none.
     */
    String getCouponTitle();
}
