package item;

/**
 * Something that shows a text a target gives it (app.text.TextTarget).
 */
public interface TextItem {
    void setText(String text);
}
