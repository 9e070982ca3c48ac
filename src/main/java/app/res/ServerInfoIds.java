package app.res;

import yo.app.R;

/**
 * View ids of the landscape card and server info screens.
 */
public final class ServerInfoIds {
    public static final int divider = R.id.divider;
    public static final int message = R.id.message;
    public static final int retry = R.id.retry;
}
