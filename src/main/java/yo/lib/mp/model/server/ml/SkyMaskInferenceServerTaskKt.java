/*
 * Holds only a private log tag string, visible inside this class alone.
 */
package yo.lib.mp.model.server.ml;

public final class SkyMaskInferenceServerTaskKt {
    private static final String LOG_TAG = "SkyMaskInferenceServerTask";
}
