/*
 * Int color palettes for women's boots, dresses, skirts and umbrellas, reachable as static arrays
 * and through getters on the singleton. Repeated entries weight a uniform index pick.
 */
package yo.lib.gl.town.man;

public final class WomanColor {

    public static final WomanColor INSTANCE = new WomanColor();

    /**
     * Seven of the thirteen BOOT entries are the first value, so a uniform pick returns it about
     * 54% of the time.
     */
    public static final int[] BOOT = { 2236962, 2236962, 2236962, 2236962, 2236962, 2236962, 2236962, 4992775, 4992775, 7998219, 6490377, 14540253, 14540253 };

    public static final int[] DRESS = { 5592405, 16777215, 2236962, 11945285, 12270880, 6263389, 4345922, 5397657, 3096176, 8037566, 2907772, 15835944, 12560045, 11379086, 15656837 };

    public static final int[] SKIRT = { 3158064, 3158064, 3158064, 3158064, 11945285, 3096176, 11379086 };

    /**
     * Starts with the same seven values as ManColor.UMBRELLA and then adds its own. One of the
     * added values appears three times.
     */
    public static final int[] UMBRELLA = { 559240, 559240, 559240, 559240, 4276545, 4276545, 4276545, 7951912, 7951912, 15355727, 6004825, 7052922, 13590815, 7951912, 9464723, 15847449 };

    private WomanColor() {
    }

    /**
     * The getters return the shared arrays, not copies.
     */
    public final int[] getBOOT() {
        return BOOT;
    }

    public final int[] getDRESS() {
        return DRESS;
    }

    public final int[] getSKIRT() {
        return SKIRT;
    }

    public final int[] getUMBRELLA() {
        return UMBRELLA;
    }
}
