/*
 * Declares how callers read widget photo settings and ask for them to be configured, with the
 * result returned through ResultCallback; the default methods forward other names to getSettings
 * and configure.
 */
package callbacks;

import photo.PhotoData;

public interface WidgetConfigCallbacks {

    PhotoData getSettings();

    interface ResultCallback {
        void onResult(PhotoData settings);
    }

    void configure(int widgetId, boolean firstTime, ResultCallback resultCallback);

    // The photo editor's names for the same calls (app/landscape2).

    default PhotoData getPhotoData() {
        return getSettings();
    }

    default PhotoData getData() {
        return getSettings();
    }

    default void requestPhotoData(int forceReload, boolean wantSky, ResultCallback resultCallback) {
        configure(forceReload, wantSky, resultCallback);
    }
}
