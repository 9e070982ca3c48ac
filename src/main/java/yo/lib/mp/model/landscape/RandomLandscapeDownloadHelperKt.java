/*
 * Holds a public work name string for random landscape downloads.
 */
package yo.lib.mp.model.landscape;

public final class RandomLandscapeDownloadHelperKt {
    public static final String WORK_NAME_RANDOM_LANDSCAPE_DOWNLOAD = "random_landscape_download";
}
