/*
 * Mutable holder of two independent boolean flags, both false until set, with plain getters and
 * setters.
 */
package app.location2;

public final class ToggleState {
    private boolean flagA;
    private boolean flagB;

    public final boolean isFlagA() {
        return this.flagA;
    }

    public final boolean isFlagB() {
        return this.flagB;
    }

    public final void setFlagA(boolean flagA) {
        this.flagA = flagA;
    }

    public final void setFlagB(boolean flagB) {
        this.flagB = flagB;
    }
}
