/*
 * Stand-in for Google Maps' MapsInitializer (com.google.android.gms.maps). The stand-in map needs
 * nothing set up, so the maps are always ready.
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
