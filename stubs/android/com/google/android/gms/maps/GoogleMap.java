// Stand-in for Google Maps' GoogleMap, which is not available here: the map shown by a
// SupportMapFragment, keeping its markers, camera, gesture settings and click listener.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The state of one map. Its fragment draws the markers and camera target on a placeholder view
 * and passes taps on that view to the click listener.
 */
public class GoogleMap {
    private final List<MarkerOptions> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition.Builder().build();
    private OnMapClickListener onMapClickListener;

    /** Run after every change, so the placeholder shows the new state. */
    Runnable onChange;

    GoogleMap() {
    }

    /**
     * Returns nothing in this stub, unlike Google Maps, which returns the added Marker.
     */
    public void addMarker(MarkerOptions markerOptions) {
        markers.add(markerOptions);
        changed();
    }

    public List<MarkerOptions> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public void moveCamera(CameraUpdate cameraUpdate) {
        cameraPosition = cameraUpdate.cameraPosition;
        changed();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener onMapClickListener) {
        this.onMapClickListener = onMapClickListener;
    }

    /**
     * A tap on the map; the placeholder has no projection, so the tapped point is the camera
     * target.
     */
    void click() {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(cameraPosition.target);
        }
    }

    private void changed() {
        if (onChange != null) {
            onChange.run();
        }
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }
}
