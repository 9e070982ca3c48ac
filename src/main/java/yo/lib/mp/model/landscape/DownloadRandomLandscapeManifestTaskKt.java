/*
 * Holds a single private int constant, 3, bounding an attempt count.
 */
package yo.lib.mp.model.landscape;

public final class DownloadRandomLandscapeManifestTaskKt {
    private final static int MAX_RANDOMIZE_VISTA_LANDSCAPE_ATTEMPT_COUNT = 3;
}
