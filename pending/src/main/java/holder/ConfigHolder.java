/*
 * Holds one process-wide Config, built once at class load from five MapUtils.emptyMap() results
 * and returned by getInstance.
 */
package holder;

import collections.MapUtils;

public final class ConfigHolder {
    private static final Config instance = new ConfigImpl(MapUtils.emptyMap(), MapUtils.emptyMap(), MapUtils.emptyMap(), MapUtils.emptyMap(), MapUtils.emptyMap());

    public static final Config getInstance() {
        return instance;
    }
}
