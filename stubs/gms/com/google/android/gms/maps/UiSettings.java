/*
 * Stand-in for Google Maps' UiSettings (com.google.android.gms.maps): the map's controls as set.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean zoomControlsEnabled;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
