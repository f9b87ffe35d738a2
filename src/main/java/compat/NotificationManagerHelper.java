package compat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

// Static wrappers around platform services
public abstract class NotificationManagerHelper {

    public static Object getNotificationManager(Context context) {
        return context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * This needs API 23. The alarm may fire while the device is idle (Doze).
     */
    public static void setExactAndAllowWhileIdle(AlarmManager alarmManager, long triggerAtMillis, PendingIntent operation) {
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
    }
}
