package host;

/**
 * The display area the host hands an activity in (ActivityLifecycle.setupActivity); no member is
 * read from it.
 */
public interface DisplayBounds {
}
