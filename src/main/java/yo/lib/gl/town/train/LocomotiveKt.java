package yo.lib.gl.town.train;

/**
 * String keys naming the two locomotive kinds, diesel and steamer.
 */
public final class LocomotiveKt {
    public static final String LOCOMOTIVE_DIESEL = "diesel";
    public static final String LOCOMOTIVE_STEAMER = "steamer";
}
