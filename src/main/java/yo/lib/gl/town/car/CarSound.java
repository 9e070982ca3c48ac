/*
 * Singleton holding a public array of four small honk sound names under CUTE.
 */
package yo.lib.gl.town.car;

public final class CarSound {

    public static final CarSound INSTANCE = new CarSound();

    public static final String[] CUTE = { "honk-small-01", "honk-small-02", "honk-small-03", "honk-small-04" };

    private CarSound() {
    }
}
