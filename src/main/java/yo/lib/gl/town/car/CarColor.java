/*
 * Car color palettes stored as int arrays. BUG extends CUTE with three values, TAXI extends BUG
 * with two, and POBEDA and MUSTANG extend CALM.
 */
package yo.lib.gl.town.car;

import v2.ArrayUtils;

public final class CarColor {

    public static final CarColor INSTANCE = new CarColor();

    public static final int[] CUTE = { 9797725, 11931648, 10501950, 45533, 8047326, 16763904, 4893488, 6858327, 7385694, 7563935, 16745472 };

    /**
     * Static fields initialize in declaration order, so each base palette must stay above the
     * palettes built from it.
     */
    public static final int[] BUG = ArrayUtils.concat(CUTE, new int[] { 4210752, 16777215, 12234122 });

    public static final int[] CALM = { 7745841, 7891026, 9003344, 5733283, 4153220, 4159876, 4353339, 6660951, 4408131 };

    public static final int[] POBEDA = ArrayUtils.concat(CALM, new int[] { 12369084, 12363916 });

    public static final int[] MUSTANG = ArrayUtils.concat(CALM, new int[] { 10955049 });

    /**
     * TAXI ends up with 16 entries: the 11 of CUTE, the 3 added in BUG and 2 more.
     */
    public static final int[] TAXI = ArrayUtils.concat(BUG, new int[] { 13727899, 7917948 });

    private CarColor() {
    }

    /**
     * The getters return the shared arrays themselves, so a caller who writes into one changes
     * that palette everywhere.
     */
    public final int[] getBUG() {
        return BUG;
    }

    public final int[] getCALM() {
        return CALM;
    }

    public final int[] getMUSTANG() {
        return MUSTANG;
    }

    public final int[] getPOBEDA() {
        return POBEDA;
    }

    public final int[] getTAXI() {
        return TAXI;
    }
}
