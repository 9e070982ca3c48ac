package commentsres;

import yo.app.R;

/**
 * Boolean resources of the comments list.
 */
public final class BoolIds {
    /** Whether the comment popup menu takes its own theme. */
    public static final int resId = R.bool.comment_popup_themed;
}
