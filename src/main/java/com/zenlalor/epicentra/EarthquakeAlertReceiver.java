/*
 * Turns an incoming earthquake alert broadcast into a full-screen warning. It first wakes the
 * screen with a 15-second wake lock and reads the alert extras. It then makes sure the alarm
 * notification channel exists. Next it posts an ongoing, maximum-priority notification whose
 * full-screen intent opens ProfessionalEarlyWarningActivity. When overlay permission is granted,
 * it also starts that activity directly. The "eta" extra is passed on to the activity under the
 * key "estimatedArrival".
 */
package com.zenlalor.epicentra;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.quake.NotificationHelper;

import compat.Api26Impl;

/**
 * Deprem uyarıları için full-screen intent receiver
 * Bu receiver deprem uyarılarını alır ve tam ekran olarak gösterir
 */
public class EarthquakeAlertReceiver extends BroadcastReceiver {
    private static final String TAG = "EarthquakeAlertReceiver";
    /**
     * Every alert uses this fixed ID, so a new alert replaces the previous notification instead of
     * adding another.
     */
    private static final int NOTIFICATION_ID = 9999;
    /**
     * The notification builder posts to this channel ID; on API 26 and above the channel comes
     * from createNotificationChannel.
     */
    private static final String CHANNEL_ID = "earthquake_alerts";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "========================================");
        Log.d(TAG, "🚨 EARTHQUAKE ALERT RECEIVER TRIGGERED");
        Log.d(TAG, "========================================");

        // Ekranı aç
        wakeUpDevice(context);

        // Intent'ten bilgileri al
        String magnitude = intent.getStringExtra("magnitude");
        String location = intent.getStringExtra("location");
        String latitude = intent.getStringExtra("latitude");
        String longitude = intent.getStringExtra("longitude");
        String depth = intent.getStringExtra("depth");
        String eta = intent.getStringExtra("eta");
        String intensity = intent.getStringExtra("intensity");
        // isTest defaults to false when the sender does not set it, and it is only passed on to
        // the activity.
        boolean isTest = intent.getBooleanExtra("isTest", false);

        Log.d(TAG, "📊 Earthquake Data:");
        Log.d(TAG, "  - Magnitude: " + magnitude);
        Log.d(TAG, "  - Location: " + location);
        Log.d(TAG, "  - ETA: " + eta + " seconds");

        // Notification channel oluştur
        createNotificationChannel(context);

        // Full-screen notification göster ve aktiviteyi başlat
        launchFullScreenAlert(context, magnitude, location, latitude, longitude,
                depth, eta, intensity, isTest);
    }

    private void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                NotificationChannel channel = Api26Impl.createAlertChannel();
                NotificationHelper.setCriticalChannelDescription(channel);
                Api26Impl.enableVibration(channel);

                // Uzatıcı alarm titreşimi
                channel.setVibrationPattern(new long[] { 0, 1000, 500, 1000, 500, 1000 });

                Api26Impl.setPublicOnLockScreen(channel);
                Api26Impl.setBypassDnd(channel);

                // Alarm sesi ayarla
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();

                // On API 26 and above this channel sound takes the place of the setSound call on
                // the notification builder.
                channel.setSound(Settings.System.DEFAULT_ALARM_ALERT_URI, audioAttributes);

                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private void launchFullScreenAlert(Context context, String magnitude, String location,
            String latitude, String longitude, String depth,
            String eta, String intensity, boolean isTest) {
        // Full-screen activity intent
        Intent fullScreenIntent = new Intent(context, ProfessionalEarlyWarningActivity.class);
        // NEW_TASK is needed because a receiver context is not an activity. CLEAR_TOP brings an
        // existing instance back to the top instead of stacking a new one, and
        // EXCLUDE_FROM_RECENTS keeps the alert out of the recent apps list.
        fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        fullScreenIntent.putExtra("magnitude", magnitude);
        fullScreenIntent.putExtra("location", location);
        fullScreenIntent.putExtra("latitude", latitude);
        fullScreenIntent.putExtra("longitude", longitude);
        fullScreenIntent.putExtra("depth", depth);
        // The receiver's "eta" value is stored under "estimatedArrival", the key the alert
        // activities read.
        fullScreenIntent.putExtra("estimatedArrival", eta);
        fullScreenIntent.putExtra("intensity", intensity);
        fullScreenIntent.putExtra("isTest", isTest);

        // Full-screen PendingIntent
        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(
                context,
                0,
                fullScreenIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Technical info
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(
                "Büyüklük: M" + magnitude + "\n" +
                        "Konum: " + location + "\n" +
                        "Tahmini Varış: " + eta + " saniye\n\n" +
                        "GÜVENLİ ALANA GEÇİN!");

        // Notification oluştur
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle("🚨 DEPREM ERKEN UYARI")
                .setContentText("M" + magnitude + " - " + location + " - " + eta + " saniye!")
                .setStyle(style)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setFullScreenIntent(fullScreenPendingIntent, true) // Full-screen!
                .setContentIntent(fullScreenPendingIntent)
                .setAutoCancel(false)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setVibrate(new long[] { 0, 1000, 500, 1000, 500, 1000 })
                .setSound(Settings.System.DEFAULT_ALARM_ALERT_URI);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ID, builder.build());
            Log.d(TAG, "✅ Full-screen notification sent");
        }

        // Ayrıca doğrudan aktivite başlat
        try {
            // The activity is started directly only when overlay permission is granted; without
            // it, the full-screen notification is the only way the alert is shown. Launch errors
            // are logged and do not undo the notification.
            if (Settings.canDrawOverlays(context)) {
                context.startActivity(fullScreenIntent);
                Log.d(TAG, "✅ Full-screen activity started directly");
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ Could not start activity directly: " + e.getMessage());
        }
    }

    /**
     * The wake lock is a local variable that is never released explicitly. Its 15000 ms timeout
     * ends it after 15 seconds.
     */
    private void wakeUpDevice(Context context) {
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                // Turn on screen for 15 seconds
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                        PowerManager.FULL_WAKE_LOCK |
                                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                PowerManager.ON_AFTER_RELEASE,
                        "epicentra:earthquake_receiver_wake");

                wakeLock.acquire(15000); // 15 seconds

                Log.d(TAG, "✅ Device woken up");
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ Failed to wake device: " + e.getMessage());
        }
    }
}
