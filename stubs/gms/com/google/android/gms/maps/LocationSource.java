/*
 * Stand-in for Google Maps' LocationSource (com.google.android.gms.maps): its listener interface.
 */
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
