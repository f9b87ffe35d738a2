/*
 * Foreground service that listens to the accelerometer and follows each movement through a
 * SensorReading, tracking its peak net acceleration, how long it has lasted and how long it has
 * been quiet. When a movement has lasted 3 s and classifies as an earthquake, it hands one report
 * per movement to a single background executor through SensorServiceTask. Location comes only from
 * start intents that carry both latitude and longitude extras. The static helpers post the shake
 * report and ask the backend to confirm it; confirmation, a timeout or a failure each lead to the
 * early-warning screen through the main-thread handler.
 */
package com.zenlalor.epicentra;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.quake.MovementType;
import app.quake.NotificationHelper;
import app.quake.PersistentSensorTask;
import app.quake.SensorReading;
import app.quake.SensorServiceTask;
import app.quake.ServiceUtils;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import work.TokenUploadTask;

/**
 * Always-on sensor service: started at boot, by MainActivity and again with each location
 * update. It sorts accelerometer movement and reports earthquake-like shaking to the backend.
 */
public class PersistentSensorService extends Service implements SensorEventListener {
    private static final String TAG = "PersistentSensor";
    private static final String CHANNEL_ID = "persistent_sensor_channel";

    // Net acceleration (m/s²) above which the phone counts as moving
    private static final float MOTION_THRESHOLD = 0.5f;
    // Quiet time (s) that ends a movement
    private static final float QUIET_SECONDS = 1.0f;
    // Shaking must last this long (s) before it can be reported
    private static final float MIN_QUAKE_SECONDS = 3.0f;

    /**
     * Kept so onDestroy can unregister the listener.
     */
    private SensorManager sensorManager;
    /**
     * A single thread, so network reports run one at a time off the main thread.
     */
    private ExecutorService executor;
    /**
     * Posts to the main looper, so alertUser runs on the main thread even when a verification
     * thread triggers it.
     */
    private Handler handler;
    /**
     * Both stay 0 until a start intent supplies coordinates.
     */
    private double latitude;
    private double longitude;

    // Current movement: first = peak net acceleration, second = seconds moving, third = seconds quiet
    private final SensorReading movement = new SensorReading();
    /**
     * 0 means no event seen yet, so the first sample adds no time.
     */
    private long lastTimestamp = 0;
    /**
     * Set once the current movement has been reported and cleared when it ends, which limits
     * reports to one per movement.
     */
    private boolean reported = false;

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());

        // Notification channels exist only from Android O, and the channel must exist before the
        // notification that names it is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationHelper.createPersistentSensorChannel();
            NotificationHelper.setSensorMonitorDescription(channel);
            NotificationHelper.hideChannelBadge(channel);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Deprem Sensörü Aktif")
                .setContentText("Deprem algılama için sensörler arka planda izleniyor")
                .setSmallIcon(android.R.drawable.ic_menu_compass)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .build();
        // From Android 14 the foreground start goes through ServiceUtils; earlier versions call
        // startForeground directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceUtils.startForegroundNotification(this, notification);
        } else {
            // A foreground notification id must be non-zero.
            startForeground(7777, notification);
        }

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer the service stays in the foreground but never receives events.
        if (accelerometer != null) {
            // SENSOR_DELAY_GAME delivers samples about every 20 ms.
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            Log.d(TAG, "✅ Accelerometer registered");
        } else {
            Log.e(TAG, "❌ No accelerometer found!");
        }
        Log.d(TAG, "🛡️ PersistentSensorService created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If either extra is missing, the previous coordinates are kept; a sticky restart delivers
        // a null intent.
        if (intent != null && intent.hasExtra("latitude") && intent.hasExtra("longitude")) {
            latitude = intent.getDoubleExtra("latitude", 0);
            longitude = intent.getDoubleExtra("longitude", 0);
            Log.d(TAG, String.format("📍 Location updated: (%.4f, %.4f)", latitude, longitude));
        }
        // START_STICKY has the system recreate the service after it is killed, with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Net acceleration is the distance of the vector's length from gravity; for example (1.2,
        // 0.8, 9.9) has length 10.004 and a net of 0.198, which counts as quiet.
        float net = Math.abs((float) Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH);
        // Converts nanosecond timestamps to seconds, so 50 Hz samples give dt = 0.02.
        float dt = lastTimestamp == 0 ? 0 : (event.timestamp - lastTimestamp) / 1e9f;
        lastTimestamp = event.timestamp;

        // Idle and below 0.5 means no movement has started, so the sample is ignored; the
        // timestamp is still updated above.
        if (movement.durationSeconds == 0 && net < MOTION_THRESHOLD) return;
        movement.durationSeconds += dt;
        movement.peakAcceleration = Math.max(movement.peakAcceleration, net);
        // Any sample above the threshold resets the quiet time, so only 1 s of unbroken quiet (50
        // samples at 50 Hz) ends a movement.
        movement.quietSeconds = net < MOTION_THRESHOLD ? movement.quietSeconds + dt : 0;

        if (movement.quietSeconds >= QUIET_SECONDS) {
            // The movement is over
            Log.d(TAG, "Movement ended: " + classifyMovement(movement.peakAcceleration, movement.durationSeconds));
            // Resetting all three fields lets the next sample above the threshold start a fresh
            // movement.
            movement.peakAcceleration = movement.durationSeconds = movement.quietSeconds = 0;
            reported = false;
            return;
        }
        // The duration counts the short quiet gaps inside a movement. For example, a peak of 2.0
        // over 3 s classifies as EARTHQUAKE and is reported once.
        if (!reported && movement.durationSeconds >= MIN_QUAKE_SECONDS
                && classifyMovement(movement.peakAcceleration, movement.durationSeconds) == MovementType.EARTHQUAKE) {
            reported = true;
            Log.w(TAG, String.format("🚨 Earthquake-like shaking: %.2f m/s² for %.1f s", movement.peakAcceleration, movement.durationSeconds));
            // Coordinates are narrowed to float, and the task gets the peak and duration as they
            // stand at this moment.
            executor.execute(new SensorServiceTask(this, (float) latitude, (float) longitude, movement.peakAcceleration, movement.durationSeconds, 0));
        }
    }

    /**
     * Sorts a movement by its peak net acceleration (m/s²) and how long it has lasted (s).
     */
    public static MovementType classifyMovement(float peak, float durationSeconds) {
        // The order of checks decides the result: EARTHQUAKE is left only for a peak in [1, 3)
        // m/s² that has lasted between 2 and 60 s. A peak of 0.8 over 10 s gives VEHICLE, and a
        // peak of 5 gives WALKING.
        if (peak < MOTION_THRESHOLD) return MovementType.STATIONARY;
        if (durationSeconds < 2.0f) return MovementType.PHONE_PICKUP;
        if (peak >= 8.0f) return MovementType.RUNNING;
        if (peak >= 3.0f) return MovementType.WALKING;
        if (durationSeconds > 60.0f || peak < 1.0f) return MovementType.VEHICLE;
        return MovementType.EARTHQUAKE;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Runs on the calling thread; the network post blocks for up to 10 s.
     */
    public static void postShakeReport(PersistentSensorService service, float latitude, float longitude, float magnitude, float durationSeconds) {
        try {
            JSONObject report = service.deviceReport(latitude, longitude, magnitude);
            report.put("duration", durationSeconds);
            Log.d(TAG, "📤 Shake report sent, response: " + TokenUploadTask.post("/sensor-report", report, 10000).getResponseCode());
        } catch (Exception e) {
            Log.e(TAG, "❌ Failed to send shake report", e);
        }
        // Runs even when the post failed, because the catch above only logs the error.
        new PersistentSensorTask(service, magnitude, 0).run();
    }

    public static void runServerVerification(PersistentSensorService service, float magnitude) {
        try {
            // Uses the service's current coordinates, not the values from the report, with a 5 s
            // timeout.
            HttpURLConnection conn = TokenUploadTask.post("/verify-shake", service.deviceReport((float) service.latitude, (float) service.longitude, magnitude), 5000);
            // An empty response body makes next() throw, which leads to the last catch and the
            // type 1 task.
            JSONObject answer = new JSONObject(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next());
            // A missing or non-boolean "confirmed" counts as not confirmed, and no alert follows.
            if (answer.optBoolean("confirmed")) {
                Log.w(TAG, "🚨 Earthquake confirmed by server (" + answer.optInt("reportCount") + " reports)");
                service.handler.post(() -> service.alertUser(magnitude));
            } else {
                Log.d(TAG, "ℹ️ Shake not confirmed by server");
            }
        } catch (SocketTimeoutException e) {
            Log.w(TAG, "⏱️ Server verification timed out", e);
            service.handler.post(new PersistentSensorTask(service, magnitude, 2));
        } catch (Exception e) {
            Log.w(TAG, "📴 Server unreachable", e);
            service.handler.post(new PersistentSensorTask(service, magnitude, 1));
        }
    }

    /**
     * This method and invokeTimeoutAlert differ only in the warning they log.
     */
    public static void invokeOfflineAlert(PersistentSensorService service, float magnitude) {
        Log.w(TAG, "🚨 Offline alert: server could not be reached");
        service.alertUser(magnitude);
    }

    public static void invokeTimeoutAlert(PersistentSensorService service, float magnitude) {
        Log.w(TAG, "🚨 Timeout alert: server did not answer in time");
        service.alertUser(magnitude);
    }

    private JSONObject deviceReport(float latitude, float longitude, float magnitude) throws Exception {
        JSONObject report = new JSONObject();
        // ANDROID_ID identifies the device; the timestamp is when the report was built.
        report.put("deviceId", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        report.put("latitude", latitude);
        report.put("longitude", longitude);
        report.put("magnitude", magnitude);
        report.put("timestamp", System.currentTimeMillis());
        return report;
    }

    // The early-warning screen and one vibration pulse
    private void alertUser(float magnitude) {
        Intent intent = new Intent(this, ProfessionalEarlyWarningActivity.class);
        // NEW_TASK is required to start an activity from a service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Magnitude and coordinates are sent as strings, and isTest as a boolean.
        intent.putExtra("magnitude", String.valueOf(magnitude));
        intent.putExtra("latitude", String.valueOf(latitude));
        intent.putExtra("longitude", String.valueOf(longitude));
        intent.putExtra("isTest", false);
        startActivity(intent);
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(NotificationHelper.createAlertVibration());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops events after destroy; shutdown lets queued reports finish but
        // accepts no new ones.
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        if (executor != null) {
            executor.shutdown();
        }
        Log.d(TAG, "PersistentSensorService destroyed");
    }
}
