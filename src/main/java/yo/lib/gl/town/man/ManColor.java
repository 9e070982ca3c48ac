/*
 * Int color constants and palettes for men's hair, clothing, accessories and skin. Many arrays
 * repeat entries, so a uniform index pick favors the repeated colors. DEFAULT_SKIN_COLOR and
 * HAIR_GRAY are mutable statics; the setters on the singleton INSTANCE write them, so any change
 * applies globally.
 */
package yo.lib.gl.town.man;

public final class ManColor {
    public static final int BLACK = 3158064;

    public static final ManColor INSTANCE = new ManColor();
    public static final int SKIN_BLACK = 5592405;
    /**
     * SKIN_WHITE and WHITE_TONE hold the same value, while WHITE is a different value.
     */
    public static final int SKIN_WHITE = 16777215;
    public static final int WHITE = 15658734;
    public static final int WHITE_TONE = 16777215;

    /**
     * Public and non-final, so it can be changed directly as well as through
     * setDEFAULT_SKIN_COLOR.
     */
    public static int DEFAULT_SKIN_COLOR = 14525536;

    /**
     * Its value also appears twice inside HAIR, but those entries are separate literals and do not
     * follow changes made through setHAIR_GRAY.
     */
    private static int HAIR_GRAY = 13356227;

    /**
     * HAIR has 26 entries: the first value 7 times, the next 6 times and the third 5 times. A
     * uniform pick therefore returns the first value with a chance of 7 in 26, about 27%.
     */
    public static final int[] HAIR = {2827292, 2827292, 2827292, 2827292, 2827292, 2827292, 2827292, 15130045, 15130045, 15130045, 15130045, 15130045, 15130045, 8676141, 8676141, 8676141, 8676141, 8676141, 13356227, 13356227, 11448231, 8142080, 11103281, 11103281, 15501368, 15501368};

    public static final int[] BUSINESS_HAT = {3158064, 3158064, 3158064, 3158064, 5592405, 5592405, 8947848, 8947848, 7626040, 9925950, 11379086};

    public static final int[] BASEBALL_CAP = {15658734, 15658734, 15658734, 15658734, 5263440, 8487040, 7362883, 5211980, 7048775, 3096176, 4417954, 9570832, 12887407, 14996321, 13863510};

    public static final int[] USHANKA = {15658734, 3691614, 4607323, 8487554, 4276545, 7296072};

    /**
     * COAT has 13 entries and starts with the same eight values as BUSINESS_HAT, each repeated in
     * the same way.
     */
    public static final int[] COAT = {3158064, 3158064, 3158064, 3158064, 5592405, 5592405, 8947848, 8947848, 4345922, 4808058, 7626040, 9925950, 11379086};

    public static final int[] SUMMER_COSTUME = {16777215, 11379086};

    public static final int[] BOW_TIE = {3158064, 16005433};

    public static final int[] SCARF = {14737632, 5263440, 13863510, 3887496, 5205070};

    public static final int[] PANTS = {5592405, 5592405, 5592405, 5592405, 7754272, 3818068, 4412513, 5465202};

    public static final int[] SOCKS = {1052688, 1052688, 15658734, 15658734, 15658734, 15658734, 14007441, 14007441};

    public static final int[] BUSINESS_SHOES = {1052688};

    /**
     * SNEAKERS lists the same five values as SCARF, but it is a separate array, so a write to one
     * does not change the other.
     */
    public static final int[] SNEAKERS = {14737632, 5263440, 13863510, 3887496, 5205070};

    /**
     * Four of the ten UMBRELLA entries are the first value and three are the second, so together
     * they cover 70% of uniform picks.
     */
    public static final int[] UMBRELLA = {559240, 559240, 559240, 559240, 4276545, 4276545, 4276545, 1794607, 4476288, 7095312};

    public static final int[] MILITARY = {9536346, 6715497, 6840892, 4739130};

    public static final int[] BUBBA_TSHIRT = {15658734};

    public static final int[] BUBBA_STRIPES = {5397657, 3096176, 8037566, 2907772, 14845831};

    private ManColor() {
    }

    public final int[] getBASEBALL_CAP() {
        return BASEBALL_CAP;
    }

    public final int[] getBOW_TIE() {
        return BOW_TIE;
    }

    public final int[] getBUBBA_STRIPES() {
        return BUBBA_STRIPES;
    }

    public final int[] getBUBBA_TSHIRT() {
        return BUBBA_TSHIRT;
    }

    public final int[] getBUSINESS_HAT() {
        return BUSINESS_HAT;
    }

    public final int[] getBUSINESS_SHOES() {
        return BUSINESS_SHOES;
    }

    public final int[] getCOAT() {
        return COAT;
    }

    public final int getDEFAULT_SKIN_COLOR() {
        return DEFAULT_SKIN_COLOR;
    }

    public final int[] getHAIR() {
        return HAIR;
    }

    public final int getHAIR_GRAY() {
        return HAIR_GRAY;
    }

    public final int[] getMILITARY() {
        return MILITARY;
    }

    public final int[] getPANTS() {
        return PANTS;
    }

    public final int[] getSCARF() {
        return SCARF;
    }

    public final int[] getSNEAKERS() {
        return SNEAKERS;
    }

    public final int[] getSOCKS() {
        return SOCKS;
    }

    public final int[] getSUMMER_COSTUME() {
        return SUMMER_COSTUME;
    }

    public final int[] getUMBRELLA() {
        return UMBRELLA;
    }

    public final int[] getUSHANKA() {
        return USHANKA;
    }

    /**
     * An instance method that writes a static field, so calling it on INSTANCE changes the value
     * for all users of ManColor.
     */
    public final void setDEFAULT_SKIN_COLOR(int color) {
        DEFAULT_SKIN_COLOR = color;
    }

    /**
     * This changes only this field; the matching entries already inside HAIR keep their value.
     */
    public final void setHAIR_GRAY(int color) {
        HAIR_GRAY = color;
    }
}
