package app.resources;

import yo.app.R;

/**
 * Ids of the views in the property row layouts.
 */
public final class TextDialogIds {
    public static final int title = R.id.title;

    public static final int summary = R.id.summary;
    public static final int property = R.id.property;
    public static final int toggle = R.id.toggle;
    public static final int CHECKBOX = R.id.alert_checkbox;
}
