package billing;

/**
 * Item shown with a title and a subtitle.
 */
public interface LabeledItem {
    String getTitle();

    String getSubtitle();
}
