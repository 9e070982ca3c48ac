package target;

import item.TextItem;

/**
 * Applies what it holds to an item, for the named feature.
 */
public abstract class BaseTarget {
    public abstract void apply(TextItem item, String feature);
}
