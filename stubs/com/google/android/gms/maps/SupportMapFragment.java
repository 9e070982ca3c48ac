// Stand-in for the Google Maps SDK's SupportMapFragment. There is no map renderer here: the
// fragment shows a plain blue-grey pane and hands out a GoogleMap stand-in that keeps the camera,
// markers and overlays and projects coordinates (Web Mercator) over the pane's size.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.rgb(0x9c, 0xb4, 0xc8));
        map = new GoogleMap(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<OnMapReadyCallback> callbacks = new ArrayList<>(waiting);
        waiting.clear();
        for (OnMapReadyCallback callback : callbacks) view.post(() -> callback.onMapReady(map));
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        View view = getView();
        if (map != null && view != null) {
            view.post(() -> callback.onMapReady(map));
        } else {
            waiting.add(callback);
        }
    }
}
