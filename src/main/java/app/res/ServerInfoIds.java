/*
 * Gives the landscape card and server info screens their view ids as named constants. Each field
 * copies the R.id entry of the same name, so renaming a layout id means changing the matching
 * constant here.
 */
package app.res;

import yo.app.R;

/**
 * View ids of the landscape card and server info screens.
 */
public final class ServerInfoIds {
    /**
     * Plain int fields: a caller passes them to a view lookup, and findViewById returns null when
     * the inflated layout has no view with that id.
     */
    public static final int divider = R.id.divider;
    public static final int message = R.id.message;
    public static final int retry = R.id.retry;
    public static final int blurred_card = R.id.blurred_card;
    public static final int card = R.id.card;
    public static final int bottom_right = R.id.bottom_right;
    public static final int buttons = R.id.buttons;
    public static final int footer = R.id.footer;
    public static final int icon = R.id.icon;
    public static final int iv_locked = R.id.iv_locked;
    public static final int iv_new = R.id.iv_new;
    public static final int iv_new_locked = R.id.iv_new_locked;
    public static final int iv_trial = R.id.iv_trial;
    public static final int iv_trial_standalone = R.id.iv_trial_standalone;
    public static final int left_icon = R.id.left_icon;
    public static final int night_icon = R.id.night_icon;
    public static final int picture = R.id.picture;
    public static final int picture_card = R.id.picture_card;
    public static final int properties = R.id.properties;
    public static final int ratio_frame = R.id.ratio_frame;
    public static final int right_icon = R.id.right_icon;
    public static final int selection_frame = R.id.selection_frame;
    /**
     * summary and title are the same R.id entries that ResIds and TextDialogIds use, so these
     * constants hold the same int values as theirs.
     */
    public static final int summary = R.id.summary;
    public static final int text = R.id.text;
    public static final int title = R.id.title;
    public static final int title_container = R.id.title_container;
    public static final int water_icon = R.id.water_icon;
}
