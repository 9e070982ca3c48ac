package app.resources;

import yo.app.R;

/**
 * The icon of the app's own dialogs.
 */
public final class DialogIcons {
    public static final int ICON = R.drawable.ic_yowindow;
}
