/*
 * Color palettes for children's coat, hair, pants and socks. They are reachable both as static
 * arrays and through getters on the singleton.
 */
package yo.lib.gl.town.man;

public final class ChildColor {

    public static final ChildColor INSTANCE = new ChildColor();

    /**
     * Repeated entries make a value more likely when a caller picks a uniform index; COAT lists
     * its first value twice among 12 entries.
     */
    public static final int[] COAT = {15658734, 15658734, 8487040, 13317172, 6263389, 5397657, 3096176, 8037566, 2907772, 15831371, 14845831, 16771943};

    public static final int[] HAIR = {0, 0, 2827292, 2827292, 2827292, 14598278, 14997663, 6639403, 10190158, 10190158, 8142080, 11103281};

    public static final int[] PANTS = {13684944, 4605766, 4810126, 2570581, 4020028};

    /**
     * Four of the seven SOCKS entries are the same value, so a uniform pick returns it 4 times in
     * 7.
     */
    public static final int[] SOCKS = {15658734, 15658734, 15658734, 15658734, 14007441, 14007441, 12808960};

    private ChildColor() {
    }

    /**
     * Getters return the shared arrays, not copies, so a write changes the palette for every
     * caller.
     */
    public final int[] getCOAT() {
        return COAT;
    }

    public final int[] getHAIR() {
        return HAIR;
    }

    public final int[] getPANTS() {
        return PANTS;
    }

    public final int[] getSOCKS() {
        return SOCKS;
    }
}
