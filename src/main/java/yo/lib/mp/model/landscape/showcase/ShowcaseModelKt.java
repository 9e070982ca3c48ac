/*
 * Holds a private log tag string for the showcase model.
 */
package yo.lib.mp.model.landscape.showcase;

public final class ShowcaseModelKt {
    private static final String LOG_TAG = "ShowcaseModel";
}
