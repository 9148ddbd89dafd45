// Stand-in for Google Maps' CameraUpdate, which is not available here: a camera move to apply to
// a map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Moves a map's camera to a given position. Made by {@link CameraUpdateFactory}.
 */
public class CameraUpdate {
    final CameraPosition cameraPosition;

    CameraUpdate(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }
}
