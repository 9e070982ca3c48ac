/*
 * Abstract contract for a landscape storage folder: subclasses initialize it from a URI, report
 * its URI and availability, and forget it.
 */
package yo.lib.mp.model.storage;

public abstract class LandscapeStorageAccess {
    public abstract void forgetCurrentStorageFolder();

    public abstract String getStorageUri();

    public abstract void initializeWithUri(String str);

    public abstract boolean isInitialized();

    public abstract boolean isStorageDirAvailable();

    public abstract boolean isUsingPrimaryStorageRoot();
}
