/*
 * Mutable pair of a public title and enabled flag, starting as null and false.
 */
package app.pritavan;

public final class LandscapeLocationState {
    ////
    // DATA
    ///
    public String title;
    public boolean enabled;

    ////
    // CONSTRUCT
    ///
    public LandscapeLocationState() {
        title = null;
        enabled = false;
    }
}
