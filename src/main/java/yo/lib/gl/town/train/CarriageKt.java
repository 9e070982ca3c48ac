package yo.lib.gl.town.train;

/**
 * Carriage drawing constants: window spacing, day and night window colour ints, and the left,
 * right and vertical seat coordinates.
 */
public final class CarriageKt {
    public static final float WINDOW_DX = 47.0F;
    public static final int COLOR_WINDOWS_DAY = 7571852;
    public static final int COLOR_WINDOWS_NIGHT = 9207617;
    public static final float SEAT_LEFT_X = 85.65F;
    public static final float SEAT_RIGHT_X = 114.0F;
    public static final float SEAT_Y = -48.0F;
}
