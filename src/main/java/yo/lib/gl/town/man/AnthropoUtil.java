/*
 * Linear infant scale factors by age, both equal to 1 at age 12. For example, at age 4 the head
 * scale is 1 + (-8 × 0.16) / 8 = 0.84 and the body scale is 0.6.
 */
package yo.lib.gl.town.man;

public final class AnthropoUtil {

    public static final AnthropoUtil INSTANCE = new AnthropoUtil();

    private AnthropoUtil() {
    }

    public static float getInfantHeadScaleForAge(float age) {
        return 1 + (((age - 12) * 0.16F) / 8);
    }

    public static float getInfantScaleForAge(float age) {
        return 1 + (((age - 12) * 0.4F) / 8);
    }
}
