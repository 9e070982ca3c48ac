package app.res;

import yo.app.R;

/**
 * Dimensions of the landscape card's cover and the organizer's tiles.
 */
public final class DimenRes {
    public static final int coverHeight = R.dimen.landscape_cover_height;
    public static final int title_padding = R.dimen.landscape_title_padding;
    public static final int random_icon_size = R.dimen.random_icon_size;
    public static final int random_crop_width = R.dimen.random_crop_width;
    public static final int thumbnailPadding = R.dimen.landscape_thumbnail_padding;
}
