package app.quake;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;

// GPS Location manager helper class
public final class GpsLocationManager {

    private static final String TAG = "GPSLocationManager";

    /**
     * context and fusedLocationClient are used without null checks, so they must be set before
     * requestLocation.
     */
    public p3.b_2 fusedLocationClient;
    public Location lastLocation;
    public long lastLocationTime;
    public LocationUpdateCallback locationCallback;
    public Context context;

    /**
     * Every path passes either a location or null to the sender.
     */
    public void requestLocation(SeismicReportSender callback) {
        boolean hasFine = x.f_2.a(context,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;

        // Coarse permission is only checked when fine permission is missing
        boolean hasCoarse = !hasFine && x.f_2.a(context,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;

        boolean hasPermission = hasFine || hasCoarse;

        if (!hasPermission) {
            Log.e(TAG, "❌ Location permission not granted");
            callback.sendReport(null);
            return;
        }

        // Reuse a cached location younger than five minutes
        if (lastLocation != null && (System.currentTimeMillis() - lastLocationTime) < 5 * 60 * 1000) {
            callback.sendReport(lastLocation);
            return;
        }

        try {
            // One-shot location read through the location client
            c3.f_2 client = fusedLocationClient;
            d3.o_2 apiCall = new d3.o_2();
            apiCall.e = p4.e_2.j;
            apiCall.d = 2414;
            v3.o_2 task = client.c(0, apiCall.a());
            LocationFetchListener listener = new LocationFetchListener(this, callback);
            j3.a_2 executor = v3.k_2.a;
            // Two separate listener instances are attached, and both report through the same
            // sender.
            task.d(executor, listener);
            task.c(executor, new LocationFetchListener(this, callback));
        } catch (SecurityException e) {
            Log.e(TAG, "❌ Security exception", e);
            callback.sendReport(null);
        }
    }
}
