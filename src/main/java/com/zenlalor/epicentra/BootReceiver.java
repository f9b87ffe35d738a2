/*
 * Starts and restarts the app's background work when it receives a boot broadcast or its own
 * RESTART_SERVICE action. onReceive runs three steps in order: it asks for the current FCM token,
 * starts PersistentSensorService, and sets a one-shot alarm 15 minutes out. That alarm sends
 * RESTART_SERVICE back to this same receiver, so every firing repeats the steps and sets the next
 * alarm. Each step catches its own exceptions and only logs them, so a failure in one step does
 * not stop the later ones.
 */
package com.zenlalor.epicentra;

import compat.Api26Impl;
import compat.NotificationManagerHelper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "BootReceiver";
    /**
     * The restart PendingIntent is always built with this request code. Setting an alarm with an
     * equal PendingIntent replaces the pending one, so repeated boots or restarts keep a single
     * alarm rather than stacking several.
     */
    private static final int ALARM_REQUEST_CODE = 12345;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Log.d(TAG, "========================================");
        Log.d(TAG, "📱 BOOT RECEIVER TRIGGERED");
        Log.d(TAG, "Action: " + action);
        Log.d(TAG, "========================================");

        // RESTART_SERVICE is the action that scheduleServiceRestart puts on its alarm intent,
        // which makes each alarm firing rerun the full boot sequence. Broadcasts with any other
        // action are logged and otherwise ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) ||
                "android.intent.action.LOCKED_BOOT_COMPLETED".equals(action) ||
                "android.intent.action.QUICKBOOT_POWERON".equals(action) ||
                "com.zenlalor.epicentra.RESTART_SERVICE".equals(action)) {

            Log.d(TAG, "🚀 Device booted - initializing services...");

            // FCM Token yenile
            refreshFCMToken(context);

            // PersistentSensorService başlat
            startSeismicService(context);

            // Periyodik servis yeniden başlatma için alarm kur (15 dakikada bir)
            scheduleServiceRestart(context);

            Log.d(TAG, "✅ Boot initialization complete");
        }
    }

    /**
     * FCM Token yenile
     */
    private void refreshFCMToken(Context context) {
        try {
            // getToken runs asynchronously and handleTokenResult receives the result later. The
            // catch below therefore only covers errors thrown while starting the request, not a
            // failed token fetch.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(BootReceiver::handleTokenResult);
        } catch (Exception e) {
            Log.e(TAG, "❌ Error refreshing FCM token: " + e.getMessage());
        }
    }

    /**
     * Public and static so it can be passed as a method reference to addOnCompleteListener. It
     * only logs the outcome and stores nothing.
     */
    public static void handleTokenResult(Task<String> task) {
        logTokenResult(task);
    }

    private static void logTokenResult(Task<String> task) {
        if (task.isSuccessful()) {
            String token = task.getResult();
            // Only the first 20 characters of the token are written to the log, followed by an
            // ellipsis.
            Log.d(TAG, "✅ FCM Token refreshed on boot: " + token.substring(0, 20) + "...");
        } else {
            Log.e(TAG, "❌ Failed to get FCM token on boot", task.getException());
        }
    }

    /**
     * PersistentSensorService başlat
     */
    private void startSeismicService(Context context) {
        try {
            Intent serviceIntent = new Intent(context, PersistentSensorService.class);

            // From Android 8.0 the service is started through Api26Impl.startForegroundService;
            // older versions use a plain startService.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                Api26Impl.startForegroundService(context, serviceIntent);
            } else {
                context.startService(serviceIntent);
            }

            Log.d(TAG, "✅ PersistentSensorService started");
        } catch (Exception e) {
            Log.e(TAG, "❌ Failed to start PersistentSensorService: " + e.getMessage());
        }
    }

    /**
     * Servis yeniden başlatma için alarm kur
     * Bu alarm, servisi düzenli aralıklarla yeniden başlatır
     */
    private void scheduleServiceRestart(Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The intent names this receiver class explicitly, so the alarm's broadcast reaches
            // only BootReceiver.
            Intent restartIntent = new Intent(context, BootReceiver.class);
            restartIntent.setAction("com.zenlalor.epicentra.RESTART_SERVICE");

            PendingIntent pi = PendingIntent.getBroadcast(
                    context,
                    ALARM_REQUEST_CODE,
                    restartIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // 15 * 60 * 1000 = 900000 ms added to the wall-clock time, which matches the
            // RTC_WAKEUP time base used in the pre-M branch.
            long triggerTime = System.currentTimeMillis() + (15 * 60 * 1000); // 15 dakika

            // From API 23 the alarm is handed to NotificationManagerHelper with the same trigger
            // time and PendingIntent; older versions call setExact directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NotificationManagerHelper.setExactAndAllowWhileIdle(
                        alarmManager,
                        triggerTime,
                        pi);
            } else {
                alarmManager.setExact(
                        AlarmManager.RTC_WAKEUP,
                        triggerTime,
                        pi);
            }

            Log.d(TAG, "✅ Service restart scheduled for 15 minutes");
        } catch (Exception e) {
            Log.e(TAG, "❌ Failed to schedule service restart: " + e.getMessage());
        }
    }
}
