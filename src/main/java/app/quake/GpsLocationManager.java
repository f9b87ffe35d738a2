/*
 * Supplies a location to a pending seismic report. It checks location permission, then reuses a
 * recent cached fix or asks the fused location client for its last known location, and hands the
 * outcome to the report sender through LocationFetchListener. The cached fix and its timestamp are
 * public state that LocationFetchListener and the mode-0 LocationUpdateCallback also refresh. A
 * missing permission or a SecurityException passes null to sendReport, which makes the sender use
 * its fallback position.
 */
package app.quake;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import java.util.concurrent.Executor;

// GPS Location manager helper class
public final class GpsLocationManager {

    private static final String TAG = "GPSLocationManager";

    /**
     * These public fields are assigned from outside, so context and fusedLocationClient must be
     * set before requestLocation is called.
     */
    public FusedLocationProviderClient fusedLocationClient;
    public Location lastLocation;
    public long lastLocationTime;
    public LocationUpdateCallback locationCallback;
    public Context context;

    public void requestLocation(SeismicReportSender callback) {
        boolean hasFine = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;

        // Coarse permission is only checked when fine permission is missing
        boolean hasCoarse = !hasFine && ContextCompat.checkSelfPermission(context,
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
            Task<Location> task = fusedLocationClient.getLastLocation();
            LocationFetchListener listener = new LocationFetchListener(this, callback);
            Executor executor = TaskExecutors.MAIN_THREAD;
            task.addOnSuccessListener(executor, listener);
            // The failure path gets its own listener instance on the same task; a completed task
            // fires either its success or its failure listeners, not both.
            task.addOnFailureListener(executor, new LocationFetchListener(this, callback));
        } catch (SecurityException e) {
            Log.e(TAG, "❌ Security exception", e);
            callback.sendReport(null);
        }
    }
}
