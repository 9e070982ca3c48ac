package app.res;

import yo.app.R;

/**
 * Layouts of the landscape card and server info screens.
 */
public final class ServerInfoLayouts {
    public static final int error_item_layout = R.layout.si_error_item;
    public static final int progress_item_layout = R.layout.si_progress_item;
    /** A row of a choice dialog: an icon and a title. */
    public static final int listItem = R.layout.dialog_list_item;
}
