// Stand-in for the Google Maps SDK's MapsInitializer: there is no SDK to load, so initializing
// reports the requested renderer at once, on the main thread.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MapsInitializer {
    public enum Renderer { LEGACY, LATEST }

    public static int initialize(Context context, Renderer renderer, OnMapsSdkInitializedCallback callback) {
        Renderer chosen = renderer == null ? Renderer.LEGACY : renderer;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapsSdkInitialized(chosen));
        }
        return 0;
    }
}
