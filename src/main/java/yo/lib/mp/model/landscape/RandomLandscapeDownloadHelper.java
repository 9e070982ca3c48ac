/*
 * Singleton that exposes scheduleNextDownload, which takes a delay as a long. Its private
 * constructor keeps INSTANCE as the only object.
 */
package yo.lib.mp.model.landscape;

public final class RandomLandscapeDownloadHelper {
    public static final RandomLandscapeDownloadHelper INSTANCE = new RandomLandscapeDownloadHelper();

    private RandomLandscapeDownloadHelper() {

    }

    public final void scheduleNextDownload(long delay) {
    }
}
