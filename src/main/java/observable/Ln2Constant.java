/*
 * Stores -ln(0.5), which equals ln 2 (about 0.693), once as a float.
 */
package observable;

public final class Ln2Constant {
    private static final float ln2 = (float) -Math.log(0.5f);

    public static final float getLn2() {
        return ln2;
    }
}
