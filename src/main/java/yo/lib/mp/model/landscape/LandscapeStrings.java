/*
 * Singleton of fixed English sharing texts: a notice that the app is required to open a shared
 * landscape, a download link, and that link's caption.
 */
package yo.lib.mp.model.landscape;

public final class LandscapeStrings {
    public static final LandscapeStrings INSTANCE = new LandscapeStrings();

    public static final String SHARE_APP_REQUIRED_TO_OPEN_LANDSCAPE = "Skyview Forecast app required to open the landscape.";
    public static final String SHARE_DOWNLOAD_YOWINDOW_URL = "https://links.example/app";
    public static final String SHARE_DOWNLOAD_YOWINDOW_TEXT = "Download Skyview Forecast";

    private LandscapeStrings() {
    }
}
