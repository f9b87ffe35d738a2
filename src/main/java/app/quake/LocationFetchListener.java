/*
 * Receives the outcome of the last-location task started by GpsLocationManager and forwards a
 * location to the waiting report sender. On success it passes the result, which may be null, and
 * on failure it passes the manager's cached fix, which may also be null.
 */
package app.quake;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

// Handles the result of a one-shot location request
public final class LocationFetchListener implements OnSuccessListener<Object>, OnFailureListener {

    private static final String TAG = "GPSLocationManager";

    public final GpsLocationManager gpsManager;
    public final SeismicReportSender reportSender;

    public LocationFetchListener(GpsLocationManager gpsManager, SeismicReportSender reportSender) {
        this.gpsManager = gpsManager;
        this.reportSender = reportSender;
    }

    @Override
    public void onSuccess(Object result) {
        Location location = (Location) result;
        // Only a non-null result refreshes the cache, but a null result still reaches the sender,
        // which then falls back to its default position.
        if (location != null) {
            gpsManager.lastLocation = location;
            gpsManager.lastLocationTime = System.currentTimeMillis();
        }
        reportSender.sendReport(location);
    }

    @Override
    public void onFailure(Exception e) {
        Log.e(TAG, "❌ Failed to get location", e);
        reportSender.sendReport(gpsManager.lastLocation);
    }
}
