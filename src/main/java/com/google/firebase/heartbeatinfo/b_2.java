package com.google.firebase.heartbeatinfo;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

// Static wrappers around newer platform APIs
public abstract class b_2 {

    /**
     * This call needs API 26. The started service must then call startForeground within a few
     * seconds, or the system stops the app.
     */
    public static void t(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static NotificationChannel b() {
        return new NotificationChannel("earthquake_alerts", "Deprem Uyarıları", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void A(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void B(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static void C(NotificationChannel channel) {
        channel.setBypassDnd(true);
    }

    public static void D(NotificationChannel channel) {
        channel.setShowBadge(true);
    }

    /**
     * Removes the earlier "earthquake_alerts" channel before it is built again.
     */
    public static void s(NotificationManager notificationManager) {
        notificationManager.deleteNotificationChannel("earthquake_alerts");
    }

    public static void p(KeyguardManager keyguardManager, Activity activity) {
        keyguardManager.requestDismissKeyguard(activity, null);
    }
}
