/*
 * Singleton relay: dispatchMajorChange fires the shared static onMajorChange signal with a null
 * payload, so listeners learn only that the event happened.
 */
package yo.lib.mp.model.landscape.author;

import rs.lib.mp.event.Signal;

public final class LandscapeStorageNotifier {
    public static final LandscapeStorageNotifier INSTANCE = new LandscapeStorageNotifier();

    public static final Signal<Object> onMajorChange = new Signal<>(false);

    public final Signal<Object> getOnMajorChange() {
        return onMajorChange;
    }

    private LandscapeStorageNotifier() {
    }

    public final void dispatchMajorChange() {
        onMajorChange.dispatch(null);
    }
}
