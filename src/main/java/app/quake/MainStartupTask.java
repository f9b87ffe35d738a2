/*
 * Runs one of several MainActivity startup steps, chosen by the step number given at construction.
 * Step 0 asks for overlay permission, and step 1 requests an FCM token whose result arrives in an
 * AdapterHolder. Step 2 prepares and starts the persistent sensor service, and any other number
 * starts high-accuracy location updates. The location step stores both its client and its callback
 * on the activity, so both stay reachable from there.
 */
package app.quake;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.zenlalor.epicentra.MainActivity;
import com.zenlalor.epicentra.PersistentSensorService;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.firebase.messaging.FirebaseMessaging;

// Main activity initialization helpers
public final class MainStartupTask implements Runnable {

    private static final String TAG = "MainActivity";

    public final MainActivity activity;
    public final int startupStep;

    public MainStartupTask(MainActivity activity, int startupStep) {
        this.activity = activity;
        this.startupStep = startupStep;
    }

    // Step 0: overlay permission, 1: FCM, 2: sensor service, any other: location tracking
    @Override
    public void run() {
        switch (startupStep) {
            case 0 -> activity.requestOverlayPermissionThenInit();
            case 1 -> {
                Log.d(TAG, "🚀 Initializing FCM...");
                // The token arrives later, asynchronously, in AdapterHolder.
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new AdapterHolder(0, activity));
            }
            case 2 -> {
                try {
                    activity.prepareSensorService();
                    Intent intent = new Intent(activity, PersistentSensorService.class);
                    // From API 26 the start goes through the foreground-service wrapper; older
                    // versions use plain startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationHelper.startForegroundService(activity, intent);
                    } else {
                        activity.startService(intent);
                    }
                    Log.d(TAG, "🛡️ PersistentSensorService started - always running in background");
                } catch (Exception e) {
                    Log.e(TAG, "❌ Failed to start PersistentSensorService", e);
                }
            }
            default -> {
                try {
                    activity.sensorMonitor = LocationServices.getFusedLocationProviderClient(activity);
                    // The 0 compared here is PackageManager.PERMISSION_GRANTED. Only fine location
                    // is checked, so a coarse-only grant starts no updates.
                    if (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") != 0) {
                        Log.w(TAG, "⚠️ Location permission not granted");
                    } else {
                        // 5000 ms target interval, 2000 ms fastest
                        LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5000)
                                .setMinUpdateIntervalMillis(2000).build();
                        // Mode 1 routes results to MainActivity, and the same callback object is
                        // also stored on the activity.
                        LocationUpdateCallback callback = activity.sensorListener = new LocationUpdateCallback(1, activity);
                        // Results are delivered on the main looper, so the callback runs on the UI
                        // thread.
                        activity.sensorMonitor.requestLocationUpdates(request, callback, Looper.getMainLooper());
                        Log.d(TAG, "📍 Location tracking started");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "❌ Failed to start location tracking", e);
                }
            }
        }
    }
}
