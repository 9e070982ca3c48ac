/*
 * Mutable holder for one public boolean flag; the no-argument constructor starts it false.
 */
package app.pritavan;

public final class FlagHolder {

    ////
    // DATA
    ///
    public boolean enabled;

    ////
    // CONSTRUCT
    ///
    public FlagHolder() {
        enabled = false;
    }

    public FlagHolder(final boolean enabled) {
        this.enabled = enabled;
    }


}
