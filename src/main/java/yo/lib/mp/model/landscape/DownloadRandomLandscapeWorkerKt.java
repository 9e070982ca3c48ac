/*
 * Holds a single private string constant used as a random-landscape tag.
 */
package yo.lib.mp.model.landscape;

public final class DownloadRandomLandscapeWorkerKt {
    private static final String RANDOM_LANDSCAPE_TAG = "random-landscape";
}
