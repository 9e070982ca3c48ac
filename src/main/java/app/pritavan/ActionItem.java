package app.pritavan;

/**
 * One landscape action offered in a menu: its id (1 properties, 2 surprise, 16 share, 256 info,
 * 4096 delete, 65536 crop, 1048576 horizon level, 16777216 outline, 268435456 sky eraser), its
 * title, and whether it sits on the action bar rather than in the overflow.
 */
public final class ActionItem {

    ////
    // DATA
    ///
    public final int id;
    public final String title;
    public final boolean alwaysShown;

    ////
    // CONSTRUCT
    ///
    public ActionItem(final int id, final String title, final boolean alwaysShown) {
        this.id = id;
        this.title = title;
        this.alwaysShown = alwaysShown;
    }

    /** alwaysShown, under the name the card screen reads. */
    public boolean getShowAsAction() {
        return alwaysShown;
    }
}
