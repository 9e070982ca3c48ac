package yo.lib.gl.town.train;

/**
 * Holds the steam locomotive's smoke colour as a single int constant.
 */
public final class SteamerLocomotiveKt {
    public static final int SMOKE_COLOR = 7236968;
}
