package yo.lib.mp.model.landscape.author;

/**
 * Holds the log tag for the plain zip saver, kept package-visible.
 */
public final class ZipLandscapeSaverKt {
    final static String logTag = "ZipLandscapeSaver";
}
