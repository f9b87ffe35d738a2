package app.quake;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.WorkSource;
import android.util.Log;

import com.zenlalor.epicentra.MainActivity;
import com.zenlalor.epicentra.PersistentSensorService;
import com.google.android.gms.location.LocationRequest;
import com.google.firebase.messaging.FirebaseMessaging;

// Main activity initialization helpers
public final class MainStartupTask implements Runnable {

    private static final String TAG = "MainActivity";

    public final MainActivity activity;
    /**
     * The step picks exactly one action for each run.
     */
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
                // The token arrives later, asynchronously, in TaskCompleteListener.
                FirebaseMessaging.getInstance().getToken().b(new TaskCompleteListener(0, activity));
            }
            case 2 -> {
                try {
                    // If preparation throws, the service is not started.
                    activity.prepareSensorService();
                    Intent intent = new Intent(activity, PersistentSensorService.class);
                    // From API 26 the service must be started in the foreground and call
                    // startForeground within a few seconds.
                    if (Build.VERSION.SDK_INT >= 26) {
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
                    // Each run of this step builds a new client and replaces the earlier one.
                    activity.fusedLocationClient = new p3.b_2(activity, activity, p3.b_2.i, c3.b_2.a, c3.e_2.b);
                    // Only fine permission is checked here, so a coarse-only grant leaves tracking
                    // off.
                    if (x.f_2.a(activity, "android.permission.ACCESS_FINE_LOCATION") != 0) {
                        Log.w(TAG, "⚠️ Location permission not granted");
                    } else {
                        // These checks on constants must stay in step with the values passed
                        // below. 100 is PRIORITY_HIGH_ACCURACY.
                        k3.a_2.g("intervalMillis must be greater than or equal to 0", 5000L >= 0L);
                        k3.a_2.n0(100);
                        k3.a_2.g("minUpdateIntervalMillis must be greater than or equal to 0, or IMPLICIT_MIN_UPDATE_INTERVAL",
                                2000L == -1L || 2000L >= 0L);
                        // The fastest interval is min(2000, 5000) = 2000 ms against a 5000 ms
                        // target, and max(0, 5000) gives 5000.
                        LocationRequest request = new LocationRequest(100, 5000L, 2000L == -1L ? 5000L : Math.min(2000L, 5000L),
                                Math.max(0L, 5000L), Long.MAX_VALUE, Long.MAX_VALUE, Integer.MAX_VALUE, 0.0F, true,
                                -1L == -1L ? 5000L : -1L, 0, 0, false, new WorkSource(null), null);
                        // Mode 1 sends each result to the MainActivity branch. The same instance
                        // is needed later to remove these updates.
                        LocationUpdateCallback callback = activity.locationCallback = new LocationUpdateCallback(1, activity);
                        // Results arrive on the main thread.
                        activity.fusedLocationClient.e(request, callback, Looper.getMainLooper());
                        Log.d(TAG, "📍 Location tracking started");
                    }
                } catch (Exception e) {
                    // Tracking stays off until this step runs again.
                    Log.e(TAG, "❌ Failed to start location tracking", e);
                }
            }
        }
    }
}
