// Stand-in for the Google Maps SDK's OnMapsSdkInitializedCallback (see MapsInitializer).
package com.google.android.gms.maps;

public interface OnMapsSdkInitializedCallback {
    void onMapsSdkInitialized(MapsInitializer.Renderer renderer);
}
