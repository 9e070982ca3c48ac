/*
 * Holds one mutable name string behind a getter and setter; it starts null.
 */
package app.pritavan;

public final class NamedValue {

    ////
    // DATA
    ///
    private String name;


    ////
    // ACCESS
    ///
    public final String getName() {
        return name;
    }

    public final void setName(final String name) {
        this.name = name;
    }
}
