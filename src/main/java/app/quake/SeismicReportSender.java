/*
 * Builds one seismic report and emits it over the monitoring service's socket once a location is
 * known. The device id and an acceleration sample are fixed at construction. GpsLocationManager or
 * LocationFetchListener supply the location later by calling sendReport. The report carries the
 * coordinates, a flag for the fallback position, the acceleration axes with their magnitude, and a
 * send-time timestamp.
 */
package app.quake;

import android.location.Location;
import android.util.Log;

import com.zenlalor.epicentra.SeismicMonitoringService;

import org.json.JSONObject;

// Seismic report sender helper
public final class SeismicReportSender {

    private static final String TAG = "SeismicMonitoring";

    public final SeismicMonitoringService service;
    public final String deviceId;
    public final float accelerationX;
    public final float accelerationY;
    public final float accelerationZ;
    /**
     * Stored exactly as given by the caller; it is not derived here from the three axes.
     */
    public final double magnitude;

    public SeismicReportSender(SeismicMonitoringService service, String deviceId, float x, float y, float z, double magnitude) {
        this.service = service;
        this.deviceId = deviceId;
        this.accelerationX = x;
        this.accelerationY = y;
        this.accelerationZ = z;
        this.magnitude = magnitude;
    }

    /**
     * A null location falls back to a fixed coordinate, so every report carries a position. The
     * payload's defaultLocation marks that case, so the position is not taken for the device's.
     */
    public void sendReport(Location location) {
        try {
            double latitude;
            double longitude;

            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                Log.d(TAG, String.format("📍 Using GPS location: (%.4f, %.4f)", latitude, longitude));
            } else {
                Location defaultLocation = new Location("default");
                defaultLocation.setLatitude(41.0082);
                defaultLocation.setLongitude(28.9784);
                latitude = defaultLocation.getLatitude();
                longitude = defaultLocation.getLongitude();
                Log.w(TAG, "⚠️ GPS unavailable, using default location");
            }

            JSONObject report = new JSONObject();
            report.put("deviceId", deviceId);
            report.put("latitude", latitude);
            report.put("longitude", longitude);
            // True exactly when the fallback coordinate was used. A real fix at the same point
            // still reports false.
            report.put("defaultLocation", location == null);

            JSONObject acceleration = new JSONObject();
            acceleration.put("x", accelerationX);
            acceleration.put("y", accelerationY);
            acceleration.put("z", accelerationZ);
            acceleration.put("magnitude", magnitude);
            report.put("acceleration", acceleration);

            // Stamped at send time, which can trail the acceleration sample when the location
            // lookup ran asynchronously.
            report.put("timestamp", System.currentTimeMillis());

            service.socket.emit("seismic-report", report);
            Log.d(TAG, "📤 Seismic report sent");

        } catch (Exception e) {
            // Any JSON or emit failure drops this report; the error is only logged and nothing is
            // retried.
            Log.e(TAG, "❌ Failed to create seismic report", e);
        }
    }
}
