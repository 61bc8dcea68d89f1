// Stand-in for the Google Maps SDK (not served here): only the members the app calls.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

// An empty FrameLayout stands where the map would be drawn.
public class SupportMapFragment extends Fragment {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(inflater.getContext());
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mapFor(view);
        List<OnMapReadyCallback> callbacks = new ArrayList<>(pending);
        pending.clear();
        for (OnMapReadyCallback callback : callbacks) {
            post(callback);
        }
    }

    /**
     * No main-thread check is made here, unlike the Maps SDK, whose getMapAsync throws
     * IllegalStateException when it is called off the main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        View view = getView();
        if (view != null) {
            mapFor(view);
            post(callback);
        } else {
            pending.add(callback);
        }
    }

    private void mapFor(View view) {
        if (map == null) {
            map = new GoogleMap(view);
        } else {
            map.setView(view);
        }
    }

    private void post(OnMapReadyCallback callback) {
        GoogleMap readyMap = map;
        mainHandler.post(() -> callback.onMapReady(readyMap));
    }
}
