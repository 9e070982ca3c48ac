/*
 * Holds ROLE_NO, a public role constant equal to 0.
 */
package yo.lib.gl.town.man;

public final class ManKt {
    public static final int ROLE_NO = 0;
}
