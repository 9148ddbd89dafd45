// Stand-in for Google Maps' OnMapReadyCallback, which is not available here: told when a map
// fragment's map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
