/*
 * Static wrappers over API 26 platform calls for the alert notifications: starting a foreground
 * service, building the high-importance "earthquake_alerts" channel and setting its options,
 * deleting that channel, and asking to dismiss the keyguard.
 */
package compat;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

// Static wrappers around newer platform APIs
public abstract class Api26Impl {

    /**
     * The started service must call startForeground soon after, or the system stops it.
     */
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    /**
     * High importance lets alerts show as heads-up notifications; the name is what users see in
     * settings.
     */
    public static NotificationChannel createAlertChannel() {
        return new NotificationChannel("earthquake_alerts", "Deprem Uyarıları", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void enableVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void setPublicOnLockScreen(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static void setBypassDnd(NotificationChannel channel) {
        channel.setBypassDnd(true);
    }

    public static void setShowBadge(NotificationChannel channel) {
        channel.setShowBadge(true);
    }

    /**
     * Removes the earlier "earthquake_alerts" channel before it is built again.
     */
    public static void deleteAlertChannel(NotificationManager notificationManager) {
        notificationManager.deleteNotificationChannel("earthquake_alerts");
    }

    public static void requestDismissKeyguard(KeyguardManager keyguardManager, Activity activity) {
        // With a null callback the caller is not told whether dismissal succeeded.
        keyguardManager.requestDismissKeyguard(activity, null);
    }
}
