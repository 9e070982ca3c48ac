/*
 * Carries five boolean flags named after location manager parts, all false until set. Only home is
 * a public field, while the other four go through getters and setters, so callers use both field
 * access and accessors.
 */
package yo.lib.mp.model.location;

import text.StringUtils;

public final class LocationManagerDelta {
    private boolean all;
    public boolean home;
    private boolean lastGeoLocation;
    private boolean recents;
    private boolean selection;

    public final boolean getAll() {
        return this.all;
    }

    public final void setAll(boolean all) {
        this.all = all;
    }

    public final boolean getLastGeoLocation() {
        return this.lastGeoLocation;
    }

    public final void setLastGeoLocation(boolean lastGeoLocation) {
        this.lastGeoLocation = lastGeoLocation;
    }

    public final boolean getRecents() {
        return this.recents;
    }

    public final void setRecents(boolean recents) {
        this.recents = recents;
    }

    public final boolean getSelection() {
        return this.selection;
    }

    public final void setSelection(boolean selection) {
        this.selection = selection;
    }

    @Override
    public String toString() {
        // Prints the flags in the order all, selection, lastGeoLocation, home, recents, each on
        // its own equally indented line between a leading and a trailing newline, before passing
        // the text to StringUtils.trimIndent.
        return StringUtils.trimIndent("\n            all=" + this.all + "\n            selection=" + this.selection
                + "\n            lastGeoLocation=" + this.lastGeoLocation + "\n            home=" + this.home
                + "\n            recents=" + this.recents + "\n            ");
    }
}
