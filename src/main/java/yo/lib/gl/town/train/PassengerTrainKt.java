package yo.lib.gl.town.train;

/**
 * Passenger train body colour ints; TEST_COLORS holds four colours, the first equal to COLOR_RED,
 * and its getter returns the shared array itself.
 */
public final class PassengerTrainKt {
    public static final int COLOR_BLUE = 3692149;
    public static final int COLOR_GREEN = 5339200;
    public static final int COLOR_RED = 8139057;
    private static final Integer[] TEST_COLORS = new Integer[]{8139057, 8923947, 7878712, 7418161};

    public static final Integer[] getTEST_COLORS() {
        return TEST_COLORS;
    }
}
