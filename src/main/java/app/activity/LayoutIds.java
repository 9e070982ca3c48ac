package app.activity;

import yo.app.R;

/**
 * Layouts of the small shared views (yo.lib.android.view).
 */
public final class LayoutIds {
    public static final int checkedPropertyLayout = R.layout.checked_property_view;
    public static final int dotLayout = R.layout.dot_view;
}
