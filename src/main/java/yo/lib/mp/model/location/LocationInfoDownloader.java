/*
 * Abstract contract with a single download method that takes an id and a path mask.
 */
package yo.lib.mp.model.location;

abstract public class LocationInfoDownloader {
    public abstract void download(String id, String pathMask);
}
