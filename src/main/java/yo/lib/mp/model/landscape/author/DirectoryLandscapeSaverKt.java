package yo.lib.mp.model.landscape.author;

/**
 * Holds the log tag for the directory saver.
 */
public final class DirectoryLandscapeSaverKt {
    /**
     * Package-private so other savers in this package can share it.
     */
    final static String logTag = "DirectoryLandscapeSaver";
}
