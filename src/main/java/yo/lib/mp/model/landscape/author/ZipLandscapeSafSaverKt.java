/*
 * Holds a private log tag string for the zip landscape saver.
 */
package yo.lib.mp.model.landscape.author;

public final class ZipLandscapeSafSaverKt {
    private final static String logTag = "ZipLandscapeSafSaver";
}
