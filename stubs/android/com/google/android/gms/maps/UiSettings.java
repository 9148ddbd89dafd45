// Stand-in for Google Maps' UiSettings, which is not available here: which gestures a map
// accepts.
package com.google.android.gms.maps;

/**
 * Gesture switches of a map; scrolling is on until turned off.
 */
public class UiSettings {
    private boolean scrollGesturesEnabled = true;

    UiSettings() {
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        this.scrollGesturesEnabled = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGesturesEnabled;
    }
}
