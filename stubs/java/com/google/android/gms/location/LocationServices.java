// Stand-in for Google Play services' location entry point (com.google.android.gms:play-services-location,
// com.google.android.gms.location.LocationServices): hands out a FusedLocationProviderClient that
// works on the platform LocationManager instead of the Play services host.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
