// Stand-in for Google Maps' SupportMapFragment, which is not available here: a fragment that
// shows a map. Here the map is a plain placeholder view listing its markers and camera target.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Shows its {@link GoogleMap} as a green placeholder with the word "Map", the marker titles and
 * positions, and the camera target and zoom; a tap on it is a map click.
 */
public class SupportMapFragment extends Fragment {
    private final GoogleMap googleMap = new GoogleMap();

    private TextView placeholder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        placeholder = new TextView(inflater.getContext());
        placeholder.setBackgroundColor(Color.rgb(0xC8, 0xE6, 0xC9));
        placeholder.setTextColor(Color.rgb(0x1B, 0x5E, 0x20));
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setOnClickListener(v -> googleMap.click());
        googleMap.onChange = this::showMap;
        showMap();
        return placeholder;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        googleMap.onChange = null;
        placeholder = null;
    }

    /**
     * Hands the map to the callback on the main thread, after the current work there.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(googleMap));
    }

    private void showMap() {
        StringBuilder text = new StringBuilder("Map");
        for (MarkerOptions marker : googleMap.getMarkers()) {
            text.append('\n').append(marker.getTitle()).append(" (").append(marker.getPosition())
                    .append(')');
        }
        CameraPosition cameraPosition = googleMap.getCameraPosition();
        if (cameraPosition.target != null) {
            text.append('\n').append(cameraPosition.target)
                    .append(", zoom ").append(cameraPosition.zoom);
        }
        placeholder.setText(text);
    }
}
