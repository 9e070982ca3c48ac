package yo.lib.mp.model.landscape;

/**
 * Holds a file-level constant with no public accessors.
 */
public final class RandomLandscapeControllerKt {
    /**
     * Maximum number of items in the landscape history
     */
    private static final int MAX_HISTORY_ITEM_COUNT = 7;
}
