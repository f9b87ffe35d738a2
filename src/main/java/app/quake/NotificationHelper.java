/*
 * Static one-line wrappers for platform calls available from API 26. They create notification
 * channels and set their description, badge and light options, start a foreground service, and
 * build a one-shot vibration. Others set job battery and storage constraints or clip a rect out of
 * a canvas. Each method makes a single call on its argument and returns any result unchanged.
 */
package app.quake;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.VibrationEffect;

import com.zenlalor.epicentra.MainActivity;

// Static wrappers around newer platform APIs
public abstract class NotificationHelper {

    /**
     * Every channel factory here uses IMPORTANCE_LOW, so these channels show notifications without
     * making a sound.
     */
    public static NotificationChannel createBadgeChannel() {
        return new NotificationChannel("badge", "Badge", NotificationManager.IMPORTANCE_LOW);
    }

    public static void setBadgeDescription(NotificationChannel channel) {
        channel.setDescription("Badge");
    }

    public static void setSensorMonitorDescription(NotificationChannel channel) {
        channel.setDescription("Arka planda deprem sensörlerini izler");
    }

    public static void hideChannelBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static NotificationChannel createPersistentSensorChannel() {
        return new NotificationChannel("persistent_sensor_channel", "Deprem Sensör İzleme", NotificationManager.IMPORTANCE_LOW);
    }

    public static void setAlertBackgroundDescription(NotificationChannel channel) {
        channel.setDescription("Deprem algılama için arka plan sensör izleme");
    }

    public static void startForegroundService(MainActivity activity, Intent intent) {
        activity.startForegroundService(intent);
    }

    public static VibrationEffect createAlertVibration() {
        // Vibrates for one second at the device's default strength.
        return VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE);
    }

    public static void enableChannelLights(NotificationChannel channel) {
        channel.enableLights(true);
    }

    public static void setChannelLightColorRed(NotificationChannel channel) {
        // Like the other channel setters, this has effect only if it is applied before the channel
        // is registered with the system.
        channel.setLightColor(Color.RED);
    }

    public static NotificationChannel createSeismicSensorChannel() {
        return new NotificationChannel("seismic_sensor_channel", "Sismik Sensör", NotificationManager.IMPORTANCE_LOW);
    }

    public static void setAlertServiceDescription(NotificationChannel channel) {
        channel.setDescription("Arka planda deprem algılama servisi");
    }

    public static NotificationChannel createSeismicMonitorChannel() {
        return new NotificationChannel("seismic_monitor_channel", "Deprem İzleme", NotificationManager.IMPORTANCE_LOW);
    }

    public static void setCriticalChannelDescription(NotificationChannel channel) {
        channel.setDescription("Kritik deprem erken uyarı bildirimleri - Rahatsız Etmeyin modunu atlar");
    }

    public static void setBatteryNotLowRequired(JobInfo.Builder jobInfoBuilder, boolean required) {
        // Passing false clears the constraint, so callers can use this to switch it either way.
        jobInfoBuilder.setRequiresBatteryNotLow(required);
    }

    public static void setStorageNotLowRequired(JobInfo.Builder jobInfoBuilder, boolean required) {
        jobInfoBuilder.setRequiresStorageNotLow(required);
    }

    public static void excludeRectFromCanvas(Canvas canvas, RectF rect) {
        // Later drawing on this canvas skips the rect's area until the canvas is restored.
        canvas.clipOutRect(rect);
    }
}
