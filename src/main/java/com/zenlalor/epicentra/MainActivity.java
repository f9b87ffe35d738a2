package com.zenlalor.epicentra;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.google.firebase.messaging.FirebaseMessaging;

import app.quake.AdapterHolder;
import app.quake.LocationUpdateCallback;
import app.quake.MainStartupTask;
import app.quake.Permissions;
import app.quake.TaskRunnable;

import com.google.android.gms.location.FusedLocationProviderClient;

/**
 * Capacitor host activity. Startup waits for runtime permissions, then overlay permission, before
 * the FCM token is fetched.
 */
public class MainActivity extends BridgeActivity {
    
    public static final int DEFAULT_STATE = 0;
    
    public String token;
    
    private Handler handler = new Handler(Looper.getMainLooper());
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Register the SeismicMonitoringPlugin before the bridge is built
        registerPlugin(SeismicMonitoringPlugin.class);
        super.onCreate(savedInstanceState);
        
        // Request ALL required permissions
        String[] requiredPermissions = Permissions.PERMISSIONS;
        
        // The loop stops at the first missing permission. POST_NOTIFICATIONS is not a runtime
        // permission below API 33, so it is ignored there. The full array is still passed to the
        // request.
        boolean needsRequest = false;
        for (String permission : requiredPermissions) {
            // Skip POST_NOTIFICATIONS if not required (API < 33)
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU && 
                permission.equals(Manifest.permission.POST_NOTIFICATIONS)) {
                continue;
            }
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                needsRequest = true;
                break;
            }
        }
        
        if (needsRequest) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(this, requiredPermissions, 1001);
            }
            // Continue startup after 5 seconds
            handler.postDelayed(new MainStartupTask(this, 0), 5000);
            // Startup resumes through MainStartupTask after 5000 ms whatever the user answers. The
            // result for request code 1001 is not awaited.
            return;
        }
        
        // Request overlay permission and initialize FCM
        requestOverlayPermissionThenInit();
    }
    
    /**
     * The FCM token is fetched only on the branch where overlay permission is already held, or
     * below API 23. Otherwise the settings screen opens and MainStartupTask re-checks after 5000
     * ms.
     */
    public final void requestOverlayPermissionThenInit() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && 
            !android.provider.Settings.canDrawOverlays(this)) {
            
            Log.d("MainActivity", "⚠️ Overlay permission not granted, requesting...");
            
            // Request SYSTEM_ALERT_WINDOW permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && 
                !Settings.canDrawOverlays(this)) {
                startActivityForResult(
                    new Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())
                    ),
                    2002
                );
            }
            
            // Re-check after 5 seconds
            handler.postDelayed(new MainStartupTask(this, 1), 5000);
            
        } else {
            Log.d("MainActivity", "✅ Overlay permission already granted");
            Log.d("MainActivity", "🚀 Initializing FCM...");
            
            // Initialize FCM - overlay permission ready
            FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new AdapterHolder(0, this));
        }
        
        // Device info, the always-on sensor service and location tracking, once per start
        handler.post(new TaskRunnable(this, Build.MODEL, Build.MANUFACTURER, Build.VERSION.RELEASE, 0));
        handler.post(new MainStartupTask(this, 2));
        handler.post(new MainStartupTask(this, 3));
    }
    
    /**
     * Runs before PersistentSensorService starts: asks to be left out of battery optimization.
     */
    public final void prepareSensorService() {
        requestBatteryOptimizationExemption();
    }
    
    /**
     * Request to disable battery optimization for this app
     */
    public final void requestBatteryOptimizationExemption() {
        // The user is prompted only when the app is not already exempt. Exceptions are caught, for
        // example when no activity handles the settings intent.
        try {
            // Only on Android 6.0+ (API 23+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                String packageName = getPackageName();
                
                // Check if already ignoring battery optimizations
                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    Log.d("MainActivity", "⚡ Requesting battery optimization exemption...");
                    
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName));
                    startActivity(intent);
                } else {
                    Log.d("MainActivity", "✅ Battery optimization already disabled");
                }
            }
        } catch (Exception e) {
            Log.e("MainActivity", "❌ Failed to request battery optimization exemption", e);
        }
    }
    
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Lets the plugin's getLaunchData read the extras of the newest intent when this activity
        // is reused.
        setIntent(intent); // So getIntent() returns the latest intent
    }
    
    // Sensor monitoring nesneleri
    public FusedLocationProviderClient sensorMonitor;
    public LocationUpdateCallback sensorListener;
    // FCM token that location uploads go with; null until the token has reached the backend
    public volatile String locationReporter;
    
    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Startup steps still waiting would run on this destroyed activity
        handler.removeCallbacksAndMessages(null);
        
        // Clean up sensor monitoring
        if (sensorMonitor != null && sensorListener != null) {
            // The callback is removed only when both fields have been set.
            sensorMonitor.removeLocationUpdates(sensorListener);
        }
        
        Log.d("MainActivity", "MainActivity destroyed - PersistentSensorService continues in background");
    }
}
