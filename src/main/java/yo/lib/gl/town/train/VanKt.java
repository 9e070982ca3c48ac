package yo.lib.gl.town.train;

/**
 * Holds a single string constant, MIRROR, with the value mirror.
 */
public final class VanKt {
    public static final String MIRROR = "mirror";
}
