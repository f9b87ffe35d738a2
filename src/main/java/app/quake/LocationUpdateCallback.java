/*
 * Receives periodic location results and routes them by a mode fixed at construction. Mode 0
 * treats the owner as a GpsLocationManager and stores each non-null fix with the current time. Any
 * other mode treats the owner as MainActivity and takes only the result's last location. It starts
 * an upload task on a new thread when the activity has a location reporter, then passes the
 * coordinates to PersistentSensorService through a service start.
 */
package app.quake;

import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.zenlalor.epicentra.MainActivity;
import com.zenlalor.epicentra.PersistentSensorService;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import work.TokenUploadTask;

import java.util.List;

// Location callback helper: mode 0 feeds a GpsLocationManager, any other mode forwards to MainActivity
public final class LocationUpdateCallback extends LocationCallback {

    public final int mode;
    /**
     * The owner is cast according to mode, so an owner of the wrong type throws ClassCastException
     * on the first non-empty result.
     */
    public final Object owner;

    public LocationUpdateCallback(int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void onLocationResult(LocationResult result) {
        switch (mode) {
            case 0:
                if (result != null) {
                    // Each location overwrites the cache in turn, so after a batch of three fixes
                    // the manager holds the third. The stored time is when the result was
                    // processed, not the fix's own time.
                    for (Location location : (List<Location>) result.getLocations()) {
                        if (location != null) {
                            GpsLocationManager gpsManager = (GpsLocationManager) owner;
                            gpsManager.lastLocation = location;
                            gpsManager.lastLocationTime = System.currentTimeMillis();
                            Log.d("GPSLocationManager", String.format("📍 Location updated: (%.4f, %.4f) accuracy: %.1fm",
                                    location.getLatitude(), location.getLongitude(), location.getAccuracy()));
                        }
                    }
                }
                return;
            default:
                if (result != null) {
                    Location location = result.getLastLocation();
                    if (location != null) {
                        MainActivity activity = (MainActivity) owner;
                        if (activity.locationReporter != null) {
                            new Thread(new TokenUploadTask(activity, 13, location)).start();
                        }
                        // The coordinates reach PersistentSensorService as intent extras on a
                        // service start. A failure here is only logged and does not stop the
                        // upload thread already launched.
                        try {
                            Intent intent = new Intent(activity, PersistentSensorService.class);
                            intent.putExtra("latitude", location.getLatitude());
                            intent.putExtra("longitude", location.getLongitude());
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                NotificationHelper.startForegroundService(activity, intent);
                            } else {
                                activity.startService(intent);
                            }
                        } catch (Exception e) {
                            Log.e("MainActivity", "Failed to update PersistentSensorService location", e);
                        }
                    }
                }
                return;
        }
    }
}
