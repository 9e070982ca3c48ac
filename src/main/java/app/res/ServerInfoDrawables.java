/*
 * Maps icon names to drawable resource ids, so callers pick art by a constant's name. Several
 * names share one drawable, so changing a shared resource changes every name that points at it.
 */
package app.res;

import yo.app.R;

/**
 * Drawables of the landscape card, the organizer's menus and dialogs, and the comment actions.
 * Action icons are named by the action id; icons without art of their own show a plain dot.
 */
public final class ServerInfoDrawables {
    /**
     * Only action ids 1, 16 and 256 have art of their own; ids 2, 4096, 65536, 1048576, 16777216
     * and 268435456 all use ic_action_placeholder.
     */
    public static final int actionIcon1 = R.drawable.ic_settings_grey600_24dp;
    public static final int actionIcon2 = R.drawable.ic_action_placeholder;
    public static final int actionIcon16 = R.drawable.ic_share_grey600_24dp;
    public static final int actionIcon256 = R.drawable.ic_landscape_gray600_24dp;
    public static final int actionIcon4096 = R.drawable.ic_action_placeholder;
    public static final int actionIcon65536 = R.drawable.ic_action_placeholder;
    public static final int actionIcon1048576 = R.drawable.ic_action_placeholder;
    public static final int actionIcon16777216 = R.drawable.ic_action_placeholder;
    public static final int actionIcon268435456 = R.drawable.ic_action_placeholder;
    /**
     * Of the three choice icons only choiceIcon1 has art, the same landscape drawable as
     * actionIcon256 and landscape.
     */
    public static final int choiceIcon0 = R.drawable.ic_action_placeholder;
    public static final int choiceIcon1 = R.drawable.ic_landscape_gray600_24dp;
    public static final int choiceIcon2 = R.drawable.ic_action_placeholder;
    public static final int replyIcon = R.drawable.ic_send_grey600_24dp;
    public static final int selectIcon = R.drawable.ic_action_placeholder;
    /**
     * shareIcon is the same drawable as actionIcon16.
     */
    public static final int shareIcon = R.drawable.ic_share_grey600_24dp;
    public static final int blockIcon = R.drawable.ic_action_placeholder;
    public static final int shadowBanIcon = R.drawable.ic_action_placeholder;
    public static final int landscape = R.drawable.ic_landscape_gray600_24dp;
    /**
     * placeholder and random_thumbnail share the landscape thumbnail placeholder, a different
     * resource from ic_action_placeholder.
     */
    public static final int placeholder = R.drawable.landscape_thumb_placeholder;
    public static final int random = R.drawable.ic_autorenew_v;
    public static final int random_thumbnail = R.drawable.landscape_thumb_placeholder;
}
