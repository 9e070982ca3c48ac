/*
 * Holds two private error keys, one for showcase download and one for version update.
 */
package yo.lib.mp.model.landscape;

public final class LoadShowcaseTaskKt {
    private static final String ERROR_SHOWCASE_DOWNLOAD = "showcaseDownloadError";

    private static final String ERROR_VERSION_UPDATE = "versionUpdateError";
}
