/*
 * Groups radar constants: a log tag, tile sizes in pixels and a byte unit.
 */
package yo.lib.mp.model.radar;

/**
 * Constants of the radar subsystem.
 */
public final class RadarConstants {
    public static final RadarConstants INSTANCE = new RadarConstants();

    public static final String LOG_TAG = "YoRadar";

    /** Tile size in pixels. */
    public static final int TILE_SIZE = 256;

    /**
     * A quarter of TILE_SIZE: 64 of its 256 pixels.
     */
    public static final int TILE_BUTTON_OFFSET = 64;

    /**
     * Computed in long arithmetic: 1024 × 1024 = 1048576 bytes.
     */
    public static final long MEGABYTE_IN_BYTES = 1024L * 1024L;

    private static final int DEFAULT_TILE_SIZE = TILE_SIZE;

    private RadarConstants() {
    }
}
