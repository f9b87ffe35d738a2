// Stand-in for Google Play services' location callback (com.google.android.gms:play-services-location,
// com.google.android.gms.location.LocationCallback): receives each LocationResult.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
