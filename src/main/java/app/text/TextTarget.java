package app.text;

import item.TextItem;
import target.BaseTarget;

/**
 * Target that passes its stored text to items while the text is set.
 */
public class TextTarget extends BaseTarget {
    private String text;

    public TextTarget(String text) {
        this.text = text;
    }

    /**
     * All three methods lock this object, so a concurrent clear or replace happens wholly before
     * or after apply.
     */
    @Override
    public synchronized void apply(TextItem displayObject, String feature) {
        // Null means cleared, and the item keeps whatever text it already has.
        if (text == null) {
            return;
        }
        displayObject.setText(text);
    }

    /**
     * Clears the stored text.
     */
    public synchronized void clearText() {
        text = null;
    }

    /**
     * Replaces the stored text.
     *
     * @param text replacement text
     */
    public synchronized void setText(String text) {
        this.text = text;
    }
}
