/*
 * Returns the same Config object as ConfigHolder.getInstance, under a second accessor name.
 */
package holder;

public final class SharedConfig {
    public static final Config getSharedInstance() {
        return ConfigHolder.getInstance();
    }
}
