/*
 * Receives Firebase Cloud Messaging pushes for earthquake alerts and turns each one into either a
 * full-screen alarm or an ordinary notification. onCreate registers the alarm channel;
 * onMessageReceived wakes the screen, then routes messages whose data type is an earthquake alert
 * to handleEarthquakeAlert. That method uses the source and magnitude fields to choose between two
 * outcomes. One is an ongoing full-screen notification, plus a direct start of
 * ProfessionalEarlyWarningActivity when overlay permission is granted. The other is
 * showNotification, which opens MainActivity. onNewToken uploads each refreshed token to the
 * backend on a worker thread.
 */
package com.zenlalor.epicentra;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import app.quake.NotificationHelper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import compat.Api26Impl;
import compat.NotificationManagerHelper;

import java.util.Map;

import org.json.JSONObject;

import work.TokenUploadTask;

public class FCMService extends FirebaseMessagingService {
    
    private static final String TAG = "FCMService";
    /**
     * Both notification builders post to this channel id, and on API 26+ a notification appears
     * only on a registered channel, so the channel registered in createNotificationChannel needs
     * this id for alerts to show.
     */
    private static final String CHANNEL_ID = "earthquake_alerts";
    private static final int EARTHQUAKE_NOTIFICATION_ID = 9999;
    
    // Threshold for showing fullscreen activity (magnitude 4.5+)
    private static final double MIN_FULLSCREEN_MAGNITUDE = 4.5;
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Service onCreate runs before any message reaches onMessageReceived, so the channel
        // exists before the first alert is posted to it.
        createNotificationChannel();
    }
    
    /**
     * Create the earthquake alert notification channel
     */
    private void createNotificationChannel() {
        // NotificationChannel exists only from API 26; older versions take sound, vibration and
        // priority from each notification builder instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) NotificationManagerHelper.getNotificationManager(this);
            
            if (notificationManager != null) {
                // On API 26+ a channel's sound and vibration cannot be changed once it is
                // registered, so deleting the alert channel before registering it again is what
                // lets edited settings below reach devices that already have it.
                Api26Impl.deleteAlertChannel(notificationManager);
            }
            
            NotificationChannel channel = Api26Impl.createAlertChannel();
            
            NotificationHelper.setCriticalChannelDescription(channel);
            
            // Custom vibration pattern
            Api26Impl.enableVibration(channel);
            // Entries alternate delay and on/off times in milliseconds: no delay, then four
            // one-second buzzes with half-second gaps, 4×1000 + 3×500 = 5500 ms in all.
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000, 500, 1000, 500, 1000});
            
            // Set sound for alarm stream
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
            // USAGE_ALARM plays the sound on the alarm stream, which follows the alarm volume
            // rather than the ringer or notification volume.
            channel.setSound(Settings.System.DEFAULT_ALARM_ALERT_URI, audioAttributes);
            
            Api26Impl.setBypassDnd(channel);
            
            Api26Impl.setPublicOnLockScreen(channel);
            NotificationHelper.enableChannelLights(channel);
            NotificationHelper.setChannelLightColorRed(channel);
            Api26Impl.setShowBadge(channel);
            
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
                Log.d(TAG, "✅ Notification channel created with DND bypass");
            }
        }
    }
    
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        // The screen is woken for every incoming message, before its type or content is checked.
        Log.d(TAG, "========================================");
        Log.d(TAG, "📩 FCM MESSAGE RECEIVED");
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Log.d(TAG, "========================================");
        
        // Wake up device immediately
        wakeUpDevice();
        
        // Check if this is a data message
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            Log.d(TAG, "📦 Data payload: " + data);
            
            // Check for earthquake alert
            if ("earthquake_alert".equals(data.get("type")) || 
                "fullscreen_earthquake_alert".equals(data.get("type"))) {
                
                Log.d(TAG, "🚨 Earthquake alert detected - handling immediately");
                // Both alert types take the same path; whether the alert goes full screen is
                // decided inside handleEarthquakeAlert from source and magnitude, not from this
                // type.
                handleEarthquakeAlert(data);
                return; // Return immediately, don't continue processing
            }
        }
        
        // Handle notification message
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "📢 Notification payload: " + remoteMessage.getNotification().getBody());
            
            if (remoteMessage.getData().size() > 0) {
                String type = remoteMessage.getData().get("type");
                if ("earthquake_alert".equals(type)) {
                    handleEarthquakeAlert(remoteMessage.getData());
                }
            }
        }
    }
    
    /**
     * Handle earthquake alert and launch fullscreen activity
     */
    private void handleEarthquakeAlert(Map<String, String> data) {
        Log.d(TAG, "========================================");
        Log.d(TAG, "🚨 EARTHQUAKE ALERT RECEIVED");
        Log.d(TAG, "========================================");
        
        String magnitude = data.get("magnitude");
        String location = data.get("location");
        String latitude = data.get("latitude");
        String longitude = data.get("longitude");
        String depth = data.get("depth");
        String distance = data.get("distance");
        String estimatedArrival = data.get("estimatedArrival");
        String alertLevel = data.get("alertLevel");
        String intensity = data.get("intensity");  // Alternative field name
        String isTest = data.get("isTest");
        String eta = data.get("eta");  // Alternative field name
        String source = data.get("source");  // Source field for validation
        
        // Use eta if estimatedArrival is not provided (compatibility)
        if (estimatedArrival == null && eta != null) {
            // Example: data with eta "12" and no estimatedArrival yields estimatedArrival "12";
            // when both are present, estimatedArrival wins.
            estimatedArrival = eta;
        }
        
        // Use intensity if alertLevel is not provided (compatibility)
        if (alertLevel == null && intensity != null) {
            // intensity is still passed on as its own extra below, so the activity receives it
            // even after it has been copied into alertLevel.
            alertLevel = intensity;
        }
        
        Log.d(TAG, "📊 Earthquake Data:");
        Log.d(TAG, "  - Magnitude: " + magnitude);
        Log.d(TAG, "  - Location: " + location);
        Log.d(TAG, "  - Latitude: " + latitude);
        Log.d(TAG, "  - Longitude: " + longitude);
        Log.d(TAG, "  - Depth: " + depth);
        Log.d(TAG, "  - Distance: " + distance);
        Log.d(TAG, "  - Estimated Arrival: " + estimatedArrival);
        Log.d(TAG, "  - Alert Level: " + alertLevel);
        Log.d(TAG, "  - Source: " + source);
        
        // Parse magnitude value
        double magnitudeValue = 0.0;
        try {
            // A missing magnitude makes parseDouble throw NullPointerException, and text such as
            // "abc" throws NumberFormatException; both are caught and leave 0.0, which never
            // reaches the 4.5 threshold.
            magnitudeValue = Double.parseDouble(magnitude);
        } catch (Exception e) {
            Log.e(TAG, "❌ Failed to parse magnitude: " + magnitude);
        }
        
        // Strict source validation: only sensor-based sources allowed for fullscreen
        boolean shouldShowFullscreen = false;
        
        // Only two branches can set true: a local_sensor or crowdsourced source at magnitude 4.5
        // or more, or ops_panel with isTest exactly "true". Any other source string, such as
        // ops_panel with isTest "false", keeps the default false.
        if (source == null || source.isEmpty()) {
            Log.d(TAG, "⚠️ Source is null/empty - treating as external API");
            shouldShowFullscreen = false;
        }
        // External API sources are never allowed for fullscreen
        else if ("external_api".equals(source) || "afad".equals(source) || 
                 "kandilli".equals(source) || "usgs".equals(source)) {
            Log.d(TAG, "⚠️ External API source detected: " + source);
            shouldShowFullscreen = false;
        }
        // Local sensor or crowdsourced sources: check magnitude threshold
        else if ("local_sensor".equals(source) || "crowdsourced".equals(source)) {
            // The threshold is inclusive: "4.5" gives 4.5 >= 4.5 and goes full screen, while
            // "4.49" falls back to showNotification.
            shouldShowFullscreen = magnitudeValue >= MIN_FULLSCREEN_MAGNITUDE;
            Log.d(TAG, "📡 Local sensor source, magnitude check: " + magnitudeValue + " >= " + MIN_FULLSCREEN_MAGNITUDE + " = " + shouldShowFullscreen);
        }
        // Test/Ops panel: allow for testing
        else if ("ops_panel".equals(source) && "true".equals(isTest)) {
            Log.d(TAG, "🧪 Ops panel test mode - fullscreen allowed");
            shouldShowFullscreen = true;
        }
        
        Log.d(TAG, "📋 Fullscreen Decision:");
        Log.d(TAG, "  - Source: " + source);
        Log.d(TAG, "  - Magnitude: " + magnitudeValue);
        Log.d(TAG, "  - isTest: " + isTest);
        Log.d(TAG, "  - SHOW FULLSCREEN: " + shouldShowFullscreen);
        
        if (!shouldShowFullscreen) {
            Log.d(TAG, "⚠️ Not showing fullscreen alert - showing normal notification instead");
            Log.d(TAG, "   Reason: Source=" + source + ", Magnitude=" + magnitudeValue);
            // The raw strings are passed, so the fallback notification shows the magnitude exactly
            // as sent, not the parsed value.
            showNotification(magnitude, location, distance, estimatedArrival);
            return;
        }
        
        // Create intent for fullscreen activity
        Intent fullscreenIntent = new Intent(this, com.zenlalor.epicentra.ProfessionalEarlyWarningActivity.class);
        // NEW_TASK is needed because the activity is started from a service context with no task
        // of its own. CLEAR_TOP brings an existing instance forward instead of stacking another,
        // and EXCLUDE_FROM_RECENTS keeps the alert out of the recents list.
        fullscreenIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK |
            Intent.FLAG_ACTIVITY_CLEAR_TOP |
            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
        );
        
        // Pass earthquake data to activity
        fullscreenIntent.putExtra("magnitude", magnitude);
        fullscreenIntent.putExtra("location", location);
        fullscreenIntent.putExtra("latitude", latitude);
        fullscreenIntent.putExtra("longitude", longitude);
        fullscreenIntent.putExtra("depth", depth);
        fullscreenIntent.putExtra("distance", distance);
        fullscreenIntent.putExtra("estimatedArrival", estimatedArrival);
        fullscreenIntent.putExtra("alertLevel", alertLevel);
        fullscreenIntent.putExtra("intensity", intensity);  // Also pass intensity
        // isTest goes out as a boolean extra that is true only for the exact string "true"; the
        // other fields stay strings and may be null.
        fullscreenIntent.putExtra("isTest", "true".equals(isTest));
        
        // The same request code and target make later alerts reuse one PendingIntent.
        // FLAG_UPDATE_CURRENT replaces its extras with the newest alert's, and FLAG_IMMUTABLE
        // meets the API 31+ rule that mutability be declared.
        Log.d(TAG, "✅ Intent created with all extras");
        
        // Create pending intent for notification
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this,
            0,
            fullscreenIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        
        Log.d(TAG, "✅ PendingIntent created");
        
        // Build notification with full-screen intent
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle("🚨 DEPREM ERKEN UYARI")
                .setContentText(magnitude + " büyüklüğünde deprem " + estimatedArrival + " saniye içinde!")
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText("Büyüklük: " + magnitude + "\n" +
                                "Konum: " + location + "\n" +
                                "Tahmini Varış: " + estimatedArrival + " saniye"))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setFullScreenIntent(pendingIntent, true)  // Launches the activity
                .setContentIntent(pendingIntent)  // Normal tap action
                .setAutoCancel(false)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setVibrate(new long[]{0, 1000, 500, 1000, 500, 1000})
                .setSound(Settings.System.DEFAULT_ALARM_ALERT_URI);
        
        // The full-screen intent opens the activity when the device is locked or idle and shows a
        // heads-up otherwise. Ongoing with auto-cancel off keeps the alarm in the shade after a
        // tap. On API 26+ the channel, not setVibrate or setSound, decides sound and vibration.
        Log.d(TAG, "✅ Notification built with full-screen intent");
        
        // Show notification
        NotificationManager notificationManager = 
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        if (notificationManager != null) {
            // Id 0 makes each new full-screen alert replace the previous one, and it differs from
            // the id 1 used by showNotification, so the two kinds never overwrite each other.
            notificationManager.notify(0, notificationBuilder.build());
            Log.d(TAG, "✅ Notification sent to NotificationManager");
        } else {
            Log.e(TAG, "❌ NotificationManager is null!");
        }
        
        // Check overlay permission before starting the activity directly
        boolean hasOverlayPermission = Settings.canDrawOverlays(this);
        Log.d(TAG, "🔐 Overlay Permission: " + (hasOverlayPermission ? "GRANTED" : "DENIED"));
        
        // Since Android 10 a service may not start activities from the background unless an
        // exemption such as overlay permission applies; without it, the notification's full-screen
        // intent is the only way the activity opens.
        if (hasOverlayPermission) {
            // Has permission - try to start activity directly
            try {
                Log.d(TAG, "🚀 Attempting to start EarthquakeAlertActivity directly...");
                // Reuses fullscreenIntent, so the directly started activity gets the same extras
                // as the notification's PendingIntent.
                startActivity(fullscreenIntent);
                Log.d(TAG, "✅ EarthquakeAlertActivity started successfully!");
            } catch (Exception e) {
                Log.e(TAG, "❌ Failed to start EarthquakeAlertActivity", e);
                Log.e(TAG, "Error message: " + e.getMessage());
                Log.e(TAG, "Error cause: " + e.getCause());
            }
        } else {
            // No overlay permission - rely on the notification's full-screen intent
            Log.w(TAG, "⚠️ Overlay permission not granted - cannot start activity directly");
            Log.w(TAG, "⚠️ Relying on full-screen intent from notification");
        }
        
        Log.d(TAG, "========================================");
        Log.d(TAG, "🏁 EARTHQUAKE ALERT HANDLING COMPLETE");
        Log.d(TAG, "========================================");
    }
    
    @Override
    public void onNewToken(@NonNull String token) {
        Log.d(TAG, "Refreshed token: " + token);
        
        // Firebase calls this whenever it issues a new token; the upload itself runs on its own
        // thread.
        sendTokenToBackend(token);
    }
    
    /**
     * Sends the refreshed FCM token to the backend off the main thread, with the body of
     * MainActivity's first upload.
     */
    private void sendTokenToBackend(String token) {
        // Each token gets a fresh thread. Any failure, including building the JSON, is only
        // logged, and nothing retries the upload.
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                // ANDROID_ID stays fixed for an install's signing key and user, so repeated
                // uploads from one install carry the same deviceId.
                body.put("deviceId", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                body.put("token", token);
                body.put("platform", "android");
                Log.d(TAG, "Token sent to backend, response: " + TokenUploadTask.post("/fcm-token", body, 10000).getResponseCode());
            } catch (Exception e) {
                Log.e(TAG, "❌ Failed to send token to backend", e);
            }
        }).start();
    }
    
    private void showNotification(String magnitude, String location, String distance, String estimatedArrival) {
        // On this fallback path a tap opens MainActivity, not the alert activity, and carries no
        // earthquake extras.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
        );
        
        // FLAG_ONE_SHOT above lets the tap intent fire once, and this notification auto-cancels on
        // tap. Its vibration is three half-second buzzes with 200 ms gaps, 1900 ms in all.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle("🚨 DEPREM UYARISI")
                .setContentText(location + " - Büyüklük: " + magnitude + " - " + distance + " km uzaklıkta")
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(location + " bölgesinde " + magnitude + " büyüklüğünde deprem tespit edildi.\n" +
                                "Mesafe: " + distance + " km\n" +
                                "Tahmini varış: " + estimatedArrival + " saniye"))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent)
                .setVibrate(new long[]{0, 500, 200, 500, 200, 500})
                .setSound(Settings.System.DEFAULT_ALARM_ALERT_URI);
        
        NotificationManager notificationManager = 
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        if (notificationManager != null) {
            // Id 1 makes a newer fallback notification replace an older one rather than stack
            // beside it.
            notificationManager.notify(1, builder.build());
        }
    }
    
    /**
     * Wake up the device and turn the screen on when an FCM message arrives
     */
    @SuppressLint("InvalidWakeLockTag")
    private void wakeUpDevice() {
        try {
            // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time, and
            // ON_AFTER_RELEASE keeps it lit briefly after release. Each message creates its own
            // lock, so messages that arrive close together hold overlapping locks.
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                // Create wake lock to turn screen on and wake device
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK | 
                    PowerManager.ACQUIRE_CAUSES_WAKEUP | 
                    PowerManager.ON_AFTER_RELEASE,
                    "epicentra:earthquake_alert_wake"
                );
                
                // Acquire wake lock for 10 seconds; it is released automatically afterwards
                wakeLock.acquire(10000);
                Log.d(TAG, "✅ Device wake lock acquired");
            }
        } catch (Exception e) {
            // The failure is logged and swallowed, so alert handling in onMessageReceived still
            // goes ahead.
            Log.e(TAG, "❌ Failed to wake device: " + e.getMessage());
        }
    }
}
