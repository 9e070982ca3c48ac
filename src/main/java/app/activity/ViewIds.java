package app.activity;

import yo.app.R;

/**
 * View ids inside the small shared views' layouts.
 */
public final class ViewIds {
    public static final int radioButton = R.id.radio_button;
    public static final int title = R.id.title;
    public static final int summary = R.id.summary;
    public static final int padding = R.id.padding;
}
