package yo.lib.gl.town.train;

/**
 * Train kind keys, state codes 3 and 4, a sound fade distance, a default acceleration-like vector
 * value and a 500 ms steam boost at stops.
 */
public final class TrainKt {
    public static final String TRAIN_GOODS = "goods";
    public static final String TRAIN_PASSENGER = "passenger";
    public static final int STATE_STATION_STOP = 3;
    public static final int STATE_IGNITION = 4;
    public static final int SOUND_FADE_DISTANCE_VECTOR = 1500;
    public static final float DEFAULT_VECTOR_AX = 0.0001F;
    public static final long STOP_STEAM_BOOST_MS = 500L;
}
