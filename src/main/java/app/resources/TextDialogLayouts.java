package app.resources;

import yo.app.R;

/**
 * Layouts of the property rows.
 */
public final class TextDialogLayouts {
    public static final int propertyView = R.layout.property_view;
    public static final int yoSwitch = R.layout.yo_switch;
    /** A dialog's "don't show again" check box. */
    public static final int LAYOUT = R.layout.alert_check_box;
}
