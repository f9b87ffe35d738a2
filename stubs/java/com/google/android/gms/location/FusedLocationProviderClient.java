// Stand-in for Google Play services' fused location client (com.google.android.gms:play-services-location,
// com.google.android.gms.location.FusedLocationProviderClient). The real client asks the Play services
// host, which fuses GPS, network and sensors; this one hands on to the platform LocationManager's GPS
// and network providers, so a location set on the device reaches the callback.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Delivers each platform location, as a one-location LocationResult, to the callback on the
     * looper's thread. A callback registered again replaces its earlier registration.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener listener = location -> callback.onLocationResult(
                LocationResult.create(Collections.singletonList(location)));
        synchronized (listeners) {
            LocationListener previous = listeners.put(callback, listener);
            if (previous != null) {
                locationManager.removeUpdates(previous);
            }
        }
        List<String> available = locationManager.getAllProviders();
        for (String provider : PROVIDERS) {
            if (available.contains(provider)) {
                locationManager.requestLocationUpdates(provider, request.getIntervalMillis(), 0f, listener, looper);
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (listeners) {
            listener = listeners.remove(callback);
        }
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    /** The last known GPS location, else the network one; null when the device knows none. */
    public Task<Location> getLastLocation() {
        Location location = null;
        List<String> available = locationManager.getAllProviders();
        for (String provider : PROVIDERS) {
            if (location == null && available.contains(provider)) {
                location = locationManager.getLastKnownLocation(provider);
            }
        }
        return Tasks.forResult(location);
    }
}
